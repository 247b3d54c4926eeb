package app.course.overview

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import rx.DisposableGroup
import co.classplus.app.data.model.batch.overview.BatchDetailsModel
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.data.model.videostore.overview.CouponPriceDetail
import co.classplus.app.data.model.videostore.overview.CouponsModel
import co.classplus.app.data.model.videostore.overview.GetOverviewModel
import co.classplus.app.data.model.videostore.overview.live.UpcomingLiveModel
import co.classplus.app.ui.common.offline.manager.OfflineManager
import co.classplus.app.ui.common.pdfview.PdfViewerActivity
import co.jarvis.seth.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import data.ApiService
import base.BaseFragment
import analytics.Analytics
import javax.inject.Inject
import app.enums.DeeplinkNavigator
import app.enums.ImageLoader
import compat.ResourceUtils
import extensions.isNotEmpty
import extensions.isYes
import extensions.toVisibleOrGone
import databinding.CouponSheetBinding
import upcoming.live.UpcomingLiveAdapter
import upcoming.live.UpcomingLiveAdapter2
import content.ContentPresenter

class CourseOverviewFragment : BaseFragment(), CourseOverviewView, ContentPresenter.ContentPresenterCallback,
    CouponAdapter.LiveClassListener,
    AddressHelper.AddressListener, InstallmentAdapter.InstallmentListener, UpcomingLiveAdapter.UpcomingLiveListener,
    UpcomingLiveAdapter2.SheetLiveListener, MultipleValidityAdapter.OfflineListener {

    private var selectedId: Int? = null
    /**
     * -1 means no course id has been set. It is sent as-is in analytics and refresh calls.
     */
    private var courseId: Int = -1
    private lateinit var upcomingSheetRecyclerView: RecyclerView

    private var overViewModel: GetOverviewModel.OverViewModel? = null
    private var priceDetailAdapter: CouponAdapter2? = null

    private var couponAdapter: CouponAdapter? = null
    private var installmentAdapter: InstallmentAdapter? = null
    private lateinit var couponLayout: LinearLayout
    private var bottomSheet2: BottomSheetDialog? = null
    private lateinit var multipleValidityListAdapter: MultipleValidityAdapter
    private var courseName: String? = null
    private lateinit var upcomingBottomSheetLiveAdapter: UpcomingLiveAdapter2

    private lateinit var binding: CouponSheetBinding

    private var bottomSheetDialog: BottomSheetDialog? = null
    private var bottomSheetDialog2: BottomSheetDialog? = null
    private lateinit var upcomingProgressBar: ProgressBar
    private var disposables: DisposableGroup? = null
    private var offlineManager: OfflineManager? = null
    private var selectedContent: ContentBaseModel? = null
    private var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    private val extraParams = HashMap<String, String>()
    @Inject
    lateinit var presenter2: CourseOverviewPresenter<CourseOverviewView?>

    @Inject
    lateinit var dataManager: ApiService


    override fun onCouponApplied(couponCode: String, message: String?) {
        // A null message leaves the sheet open with no dialog, but the overview is refreshed
        // either way, so prices recompute even when no coupon was confirmed.
        if (message != null) {
            bottomSheet2?.dismiss()
            showCouponAppliedDialog(couponCode)
        }
        // Runs on both paths so the displayed totals always follow the server after a coupon
        // attempt.
        presenter2.refreshOverview(courseId)
    }

    override fun showCoupons(couponsModel: CouponsModel) {
        val priceDetails = couponsModel.priceDetails
        val priceDetailsDropDown = ArrayList<CouponPriceDetail>()
        priceDetails?.let {
            // Depends on multipleValidityListAdapter being initialised before coupons arrive,
            // because it is lateinit and reading it earlier throws.
            if (overViewModel?.overViewCourseModel?.multipleValiditySelected.isYes() && multipleValidityListAdapter.selectedPosition() != -1) {
                val priceMap =
                    hashMapOf((multipleValidityListAdapter.selectedPosition()) to priceDetails)
                multipleValidityListAdapter.priceMap = priceMap
            } else {
                // With multiple validity selected and a validity row chosen, the whole price list
                // goes to that row through priceMap and the summary views stay as they were.
                // Otherwise every entry but the last feeds the dropdown, so a one-entry list gives
                // an empty dropdown, and an empty list fails on the last-item lookup.
                for (i in 0 until priceDetails.size - 1)
                    priceDetailsDropDown.add(priceDetails[i])

                // the last price detail is shown apart from the list
                val lastItem = priceDetails[priceDetails.size - 1]
                binding.totalPriceLabel.text = lastItem.label
                binding.totalPriceValue.text = lastItem.value
                priceDetailAdapter?.submitList(priceDetailsDropDown)
            }
        }
    }

    override fun stopRefreshing() {
        binding.swipeRefreshLayout.isRefreshing = false
    }

    override fun showError(errorMsg: String?) {
        // Hides the content and shows the error container. Nothing here restores the content view.
        binding.contentLayout.visibility = View.GONE
        binding.errorLayout.errorContainer.visibility = View.VISIBLE
        binding.errorLayout.errorText.text = errorMsg
    }

    fun showUpcomingLiveList() {
        // Returns silently when the fragment is detached, so the sheet views stay uninitialised
        // until a call succeeds.
        val activity = activity ?: return
        // Each call builds a fresh dialog and rebinds the lateinit sheet views, so later callbacks
        // use the most recently opened sheet.
        bottomSheetDialog = BottomSheetDialog(activity)
        val view: View =
            layoutInflater.inflate(R.layout.layout_bottom_sheet_upcoming_list_new, null)
        val tvUpcomingLiveMainTitle = view.findViewById<TextView>(R.id.tv_upcoming_live_main_title)
        val llShowOtherFaculty = view.findViewById<LinearLayout>(R.id.ll_show_other_faculty)
        val sbOtherFaculty = view.findViewById<SwitchCompat>(R.id.sb_other_faculty)
        val ivCloseUpcoming = view.findViewById<ImageView>(R.id.iv_close_upcoming)
        upcomingProgressBar = view.findViewById(R.id.upcoming_progress_bar)
        couponLayout = view.findViewById<LinearLayout>(R.id.ll_no_class_found)
        upcomingSheetRecyclerView = view.findViewById<RecyclerView>(R.id.rv_upcoming_live)
        upcomingSheetRecyclerView.layoutManager = LinearLayoutManager(activity)
        upcomingSheetRecyclerView.itemAnimator = DefaultItemAnimator()
        // The other-faculty toggle row appears only for owners.
        llShowOtherFaculty.visibility = presenter2.isOwner().toVisibleOrGone()
        sbOtherFaculty.setOnCheckedChangeListener { buttonView, isChecked ->
            onUpcomingToggled(buttonView, isChecked)
        }
        // Built with the logged-in user type and the agora flag as they are read now. A change to
        // either takes effect only when the sheet is reopened.
        upcomingBottomSheetLiveAdapter = UpcomingLiveAdapter2(
            this,
            presenter2.dataManager.loggedInUserType,
            presenter2.dataManager.agoraEnabled.isYes()
        )
        upcomingSheetRecyclerView.adapter = upcomingBottomSheetLiveAdapter
        ivCloseUpcoming.setOnClickListener { onDismissFirstDialog(it) }
        bottomSheetDialog?.setContentView(view)
        bottomSheetDialog?.show()
    }

    override fun openDocument(contentBaseModel: ContentBaseModel) {
        // An empty or null URL shows a toast instead of launching the viewer.
        if (!TextUtils.isEmpty(contentBaseModel.url))
            startActivity(
                Intent(context, PdfViewerActivity::class.java)
                    .putExtra("PARAM_DOC_URL", contentBaseModel.url)
            )
        else showToast(getString(R.string.invalid_url))
    }

    override fun onContentAdded(
        contentBaseModel: ContentBaseModel,
        translationYPosition: Int,
        scrollTo: String?
    ) {
        // Adds the content first, then updates its status using the same position, id and type.
        presenter2.addContent(contentBaseModel, translationYPosition, scrollTo)
        presenter2.updateContentStatus(
            translationYPosition,
            contentBaseModel.id,
            contentBaseModel.type
        )
    }

    override fun onLiveClassClick(upcomingLiveModel: UpcomingLiveModel, position: Int) {

        //fire analytics
        if (presenter2.isOwner()) {
            // The analytics event is sent only for owners. course_name is added only when the
            // overview has loaded with a name, while course_id is always sent and is -1 if it was
            // never set.
            val map = HashMap<String, Any>()
            map["course_id"] = courseId
            overViewModel?.overViewCourseModel?.details?.name?.let { courseName ->
                map["course_name"] = courseName
            }
            Analytics.sendEvent("course_go_live", map, requireContext())
        }

        // Navigation happens only when a deeplink exists. Without one the tap does nothing apart
        // from the analytics above.
        upcomingLiveModel.liveCard?.cta?.deeplink?.let {
            DeeplinkNavigator.navigate(requireContext(), upcomingLiveModel.liveCard?.cta?.deeplink!!, null)
        }
    }

    override fun onLiveClassDotMenuClick(upcomingLiveModel: UpcomingLiveModel, position: Int) {


        // A new dialog replaces the previous reference on every tap, and the old one is not
        // dismissed here.
        bottomSheetDialog2 = BottomSheetDialog(requireContext())
        val layoutManger: View =
            layoutInflater.inflate(R.layout.layout_bottomsheet_chats_new, null)

        // set values
        val tvOption1: TextView = layoutManger.findViewById(R.id.tv_option_1)
        // Each option is shown only when its flag on upcomingDotMenu is yes. A missing menu hides
        // all four and leaves only Cancel.
        tvOption1.visibility = upcomingLiveModel.upcomingDotMenu?.canEdit.isYes().toVisibleOrGone()
        val tvOption2: TextView = layoutManger.findViewById(R.id.tv_option_2)
        tvOption2.visibility = upcomingLiveModel.upcomingDotMenu?.canDuplicate.isYes().toVisibleOrGone()
        val tvOption3: TextView = layoutManger.findViewById(R.id.tv_option_3)
        tvOption3.visibility = upcomingLiveModel.upcomingDotMenu?.canDelete.isYes().toVisibleOrGone()
        val tvOption4: TextView = layoutManger.findViewById(R.id.tv_option_4)
        tvOption4.visibility = upcomingLiveModel.upcomingDotMenu?.canShare.isYes().toVisibleOrGone()
        val tvCancel: TextView = layoutManger.findViewById(R.id.tv_cancel)

        tvOption1.text = getString(R.string.edit)
        tvOption1.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_edit_course,
            0,
            0,
            0
        )

        tvOption2.text = getString(R.string.duplicate_text)
        tvOption2.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_duplicate,
            0,
            0,
            0
        )

        tvOption3.text = getString(R.string.delete)
        tvOption3.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_chat_delete_new,
            0,
            0,
            0
        )

        tvOption4.text = getString(R.string.share)
        tvOption4.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_share_gray,
            0,
            0,
            0
        )

        // Records the live type before any option is tapped, so handlers see the value for this
        // card. A missing isAgora is passed as -1.
        presenter2.setLiveType(upcomingLiveModel.liveCard?.isAgora ?: -1)

        tvOption1.setOnClickListener {
            onEditLiveClick(
                upcomingLiveModel,
                position,
                it
            )
        }

        tvOption2.setOnClickListener { onDuplicateLiveClick(upcomingLiveModel, it) }

        tvOption4.setOnClickListener { onShareLiveClick(upcomingLiveModel, it) }

        tvOption3.setOnClickListener { onDeleteLiveClick(upcomingLiveModel, it) }

        tvCancel.setOnClickListener { onDismissOptionsClick(it) }

        trackEvent("live_class_more_options_click", courseId, overViewModel?.overViewCourseModel?.details?.name)
        bottomSheetDialog2?.setContentView(layoutManger)
        bottomSheetDialog2?.show()
    }

    fun showLiveCard(card: BatchDetailsModel.LiveCard?) {
        if (card != null) {
            binding.liveCardLayout.liveCardContainer.visibility = View.VISIBLE
            val ivThumbnailZoom =
                binding.liveCardLayout.liveCardContainer.findViewById<ImageView>(R.id.iv_thumbnail_zoom)
            val tvZoomText =
                binding.liveCardLayout.liveCardContainer.findViewById<TextView>(R.id.tv_zoom_text)
            val tvStartZoom =
                binding.liveCardLayout.liveCardContainer.findViewById<TextView>(R.id.tv_start_zoom)
            // With none of text1, scheduledTime or text2 set, the plain text is shown, and the
            // view is left untouched when that text is empty too. Any one of the three switches to
            // the composed form.
            if (card.text1 == null && card.scheduledTime == null && card.text2 == null) {
                if (card.text.isNotEmpty()) {
                    tvZoomText.text = card.text
                }
            } else {
                tvZoomText.visibility = View.VISIBLE
                // When scheduled time is hidden, only text1 is shown, and a missing text1 clears
                // the text instead of leaving stale content.
                if (presenter2.shouldShowScheduledTime()) {
                    tvZoomText.text = buildLiveCardText(card.text1, card.scheduledTime, card.text2)
                } else {
                    tvZoomText.text = card.text1 ?: ""
                }
            }
            if (!TextUtils.isEmpty(card.imageUrl)) {
                ivThumbnailZoom.visibility = View.VISIBLE
                ImageLoader.loadImage(
                    ivThumbnailZoom,
                    card.imageUrl,
                    ResourceUtils.getDrawable(requireContext(), R.drawable.ic_go_live)
                )
            } else {
                ivThumbnailZoom.visibility = View.GONE
            }
            if (card.cta != null) {
                // An empty CTA text keeps the click listener but leaves the visibility and label
                // from earlier binds unchanged.
                if (!TextUtils.isEmpty(card.cta.text)) {
                    tvStartZoom.visibility = View.VISIBLE
                    tvStartZoom.text = card.cta.text
                }
                tvStartZoom.setOnClickListener { onLiveCardCtaClick(card, it) }
            } else {
                tvStartZoom.visibility = View.GONE
            }
            binding.liveHeaderLayout.liveCardView.setOnClickListener { onLiveCardClick(card, it) }
        } else {
            binding.liveCardLayout.liveCardContainer.visibility = View.GONE
        }
    }

    companion object {
        /**
         * isFeatured is accepted but never stored in the arguments. featuredLabelName is saved
         * under the course-name key, and a null value is stored as null.
         */
        fun newInstance(
            id: Int,
            isFeatured: Boolean,
            featuredLabelName: String?
        ): CourseOverviewFragment {
            val fragment = CourseOverviewFragment()
            val args = Bundle()
            args.putInt("PARAM_COURSE_ID", id)
            args.putString("PARAM_COURSE_NAME", featuredLabelName)
            fragment.arguments = args
            return fragment
        }
    }

}
