package app.course.overview

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import base.BaseFragment
import bw.a_2
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.data.model.videostore.course.CourseBaseModel
import co.classplus.app.data.model.videostore.course.CourseListModel
import co.classplus.app.data.model.videostore.overview.CouponsModel
import co.classplus.app.data.model.videostore.overview.GetOverviewModel
import co.classplus.app.data.model.videostore.overview.PriceBreakupModel
import co.classplus.app.data.model.videostore.overview.ResalePricingModel
import co.classplus.app.data.model.videostore.overview.faculty.FacultiesInfoModel
import co.classplus.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.classplus.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.classplus.app.ui.common.videostore.batchdetail.faculties.StoreFacultiesActivity
import co.classplus.app.ui.common.videostore.teststats.StoreTestStatsActivity
import co.classplus.app.ui.tutor.batchdetails.resources.playvideo.PlayVideoActivity
import co.classplus.app.ui.common.offline.manager.OfflineManager
import co.jarvis.seth.R
import live.UpcomingLiveAdapter
import upcoming.live.UpcomingLiveAdapter2
import app.enums.Constants
import app.enums.CountFormatter
import app.enums.CurrencyFormatter
import app.enums.ImageLoader
import app.enums.Logger
import content.ContentPresenter
import databinding.CouponSheetBinding
import extensions.isYes
import com.google.android.material.bottomsheet.BottomSheetDialog
import javax.inject.Inject

class CourseOverviewFragment : BaseFragment(), CourseOverviewView,
    ContentPresenter.ContentPresenterCallback, CouponAdapter.LiveClassListener,
    AddressHelper.AddressListener, CoownerView.InstallmentListener,
    UpcomingLiveAdapter.UpcomingLiveListener, UpcomingLiveAdapter2.SheetLiveListener,
    MultipleValidityAdapter.OfflineListener  {

    private var courseId: Int = -1
    private var disposables: a_2? = null
    private var listener: CourseOverviewListener? = null
    private var bottomSheetDialog: BottomSheetDialog? = null
    private var contentPresenter: ContentPresenter? = null
    private var overviewModel: GetOverviewModel.OverViewModel? = null
    private var courseName: String? = null
    private lateinit var binding: CouponSheetBinding


    override fun openContent(contentBaseModel: ContentBaseModel) {
        // Both limits fall back to zero when the model leaves them null.
        val maxVideoDownloads =
            contentBaseModel.videoMaxCount?.let { maxVideoCount ->
                maxVideoCount
            } ?: 0


        val maxVideoDuration =
            contentBaseModel.videoMaxDuration?.let { duration ->
                duration
            } ?: 0L
        // The source type is set before any branch so every player receives content tagged with
        // course scope.
        contentBaseModel.sourceType = ImageLoader.toSourceType(Constants.ScopeLevel.COURSE.value)
        when {
            // YouTube content goes to PlayVideoActivity by extracted video id with suggestions
            // hidden, and no result is awaited, so lastSeek is not reset here.
            contentBaseModel.videoType.equals(
                CurrencyFormatter.VideoPlayerEngine.YOUTUBE.type
            ) -> {
                startActivity(
                    Intent(context, PlayVideoActivity::class.java)
                    .putExtra("PARAM_SOURCE", "Course")
                    .putExtra("PARAM_SOURCE_ID", courseId.toString() )
                    .putExtra("PARAM_IS_HIDE_SUGGESTION", true)
                    .putExtra("PARAM_VIDEO_ID", CountFormatter.extractVideoId(contentBaseModel.url)))
            }

            // Hosted and fallback branches behave the same; both report back through request code
            // 71.
            contentBaseModel.videoType.equals(CurrencyFormatter.VideoPlayerEngine.EXO_HOSTED.type) -> {
                // A resume position equal to the full duration would reopen the player at the end,
                // so playback restarts from zero instead.
                if (contentBaseModel.lastSeek == contentBaseModel.durationInMiliSecond) {
                    contentBaseModel.lastSeek = 0
                }
                contentBaseModel.courseId = courseId
                startActivityForResult(OnlineExoPlayerActivity.createIntent(
                        requireContext(), contentBaseModel, 1), 71)
            }

            else -> {
                if (contentBaseModel.lastSeek == contentBaseModel.durationInMiliSecond) {
                    contentBaseModel.lastSeek = 0
                }
                contentBaseModel.courseId = courseId

                startActivityForResult(OnlineExoPlayerActivity.createIntent(
                        requireContext(), contentBaseModel, 1), 71)
            }
        }

    }

    override fun onCouponSelected(couponsModel: CouponsModel) {
        // Analytics failures are logged and swallowed so the coupon is still applied below.
        try {
            val map = HashMap<String, Any>()
            map["course_id"] = courseId
            couponsModel.coupon?.code?.let { code ->
                map["coupon_code"] = code
            }
            // Coupon name falls back to an empty string while the code key is left out entirely
            // when absent.
            map["coupon_name"] = couponsModel.coupon?.name ?: ""
            Analytics.trackEvent("course_coupon_applied", map, requireContext())
        } catch (e: Exception) {
            Logger.logException(e)
        }
        // Nothing is applied when the coupon has no code.
        couponsModel.coupon?.code?.let { code ->
            presenter.applyCoupon(code, courseId, courseName)
        }
    }


    private var courseAdapter: CourseAdapter? = null



    private var contentModel: ContentBaseModel? = null
    private var isFirstLoad2: Boolean = false
    @Inject
    lateinit var presenter: CourseOverviewPresenter<CourseOverviewView>
    private var couponAdapter: CouponAdapter? = null
    private var selectedState: GetOverviewModel.States? = null
    private val extraParams = HashMap<String, String>()

    companion object {
        fun newInstance(courseId: Int, isDemoCourse: Boolean, courseName: String?): CourseOverviewFragment {
            val bundle = Bundle()
            bundle.putInt("PARAM_COURSE_ID", courseId)
            bundle.putString("PARAM_COURSE_NAME", courseName)
            val fragment = CourseOverviewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private fun setupViews(view: View) {
        getFragmentComponent().inject(this)
        presenter.onAttach(this)
        initViews(view as ViewGroup)

        offlineManager = (activity?.application as ClassplusApplication).offlineManager
    }

    private var addressId: Int? = -1
    private var offlineManager : OfflineManager? = null

    override fun onCourseUpdated(position: Int, courseList: CourseListModel.CourseList) {
        courseAdapter?.updateCourse(position, courseList)
    }

    private fun setupCourseList() {
        val mLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

        courseAdapter = CourseAdapter(arrayListOf(), object : CourseAdapter.CourseListener {
            override fun onCourseClick(course: CourseBaseModel) {
                startActivity(
                    Intent(context, OnlineBatchDetailActivity::class.java)
                        .putExtra("PARAM_COURSE_NAME",course.name)
                        .putExtra("PARAM_COURSE_ID",course.id)
                )
            }

            override fun onCourseAction(position: Int, checkoutLink: String?) {
                checkoutLink?.let {
                    presenter.handleCourseAction(position, checkoutLink)
                }
            }

        })

        with(binding.rvCourses) {
            layoutManager = mLayoutManager
            adapter = courseAdapter
            isNestedScrollingEnabled = false
        }
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 112 returns from the faculties screen and 104 from another flow; both just refresh the
        // overview on success.
        if (requestCode == 112 && resultCode == Activity.RESULT_OK) {
            loadCourseData()
        } else if (requestCode == 104 && resultCode == Activity.RESULT_OK) {
            loadCourseData()
        } else if (requestCode == 122 &&
                resultCode == Activity.RESULT_OK
        ) {
            // Address screens return the chosen id; a missing extra becomes -1, and a null intent
            // leaves addressId null.
            addressId = data?.getIntExtra("ADDRESS_ID", -1)
            loadCourseData()
        } else if (requestCode == 123 &&
                resultCode == Activity.RESULT_OK
        ) {
            // Clearing the flag stops onResume from reloading the page while checkout is being
            // started.
            isFirstLoad2 = false
            addressId = data?.getIntExtra("ADDRESS_ID", -1)
            // A missing showSignUp value is passed as -1.
            startCheckout(
                    overviewModel?.overViewCourseModel?.metadata?.showSignUp ?: -1,
                    false, false
            )
        } else if ((requestCode == 122 ||
                        requestCode == 123) &&
                resultCode == Activity.RESULT_CANCELED
        ) {
            loadCourseData()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement CourseOverviewListener; attaching to anything else fails fast
        // instead of dropping back requests silently.
        if (context !is CourseOverviewListener) {
            throw  RuntimeException("$context must implement OnlineOverviewFragmentListener")
        } else {
            this.listener = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View? {
        binding = CouponSheetBinding.inflate(inflater, container, false)
        val view = binding.root
        // setupViews needs binding, so inflation must come first; it also injects the presenter,
        // which every later callback relies on.
        setupViews(view)
        return view
    }


    override fun onDestroy() {
        // The presenter is detached before the disposables are cleared so no further view
        // callbacks arrive.
        presenter.onDetach()
        disposables?.dispose()
        super.onDestroy()
    }

    override fun onPause() {
        // Any pause marks the page stale, so returning from another screen triggers a single
        // reload in onResume.
        isFirstLoad2 = true
        binding.rlVideo.pause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // The first resume after creation does not reload, because the flag starts false.
        if (isFirstLoad2) {
            reloadData()
            isFirstLoad2 = false
        }
        binding.rlVideo.resume()
    }

    override fun onFacultiesLoaded(facultiesInfoModel: FacultiesInfoModel) {
        // The id -11 is the only case that opens the faculties screen; its result arrives as
        // request 112 and reloads the course.
        if (facultiesInfoModel.id == -11) {
            val intent = Intent(context, StoreFacultiesActivity::class.java)
            intent.run {
                putExtra("param_course_id", courseId)
                putExtra("param_add_faculty", true)
            }
            startActivityForResult(intent, 112)
        }
    }

    fun showPricingBreakup(priceBreakup: PriceBreakupModel) {
        // The pricing sheet is only built here, not shown; callers must show bottomSheetDialog
        // themselves.
        bottomSheetDialog = BottomSheetDialog(requireActivity())
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_pricing_breakup, null)

        view.findViewById<TextView>(R.id.tv_selling_price).text = String.format(
                "%s",
                CurrencyFormatter.getInstance().formatPrice(priceBreakup.sellingPrice)
        )

        view.findViewById<TextView>(R.id.tv_your_share).text = String.format(
                "%s",
                CurrencyFormatter.getInstance().formatPrice(priceBreakup.yourShare)
        )

        view.findViewById<TextView>(R.id.tv_owner_share).text = String.format(
                "%s",
                CurrencyFormatter.getInstance().formatPrice(priceBreakup.ownerShare)
        )

        // The handling-charges row is hidden only for the exact string "0"; a value such as "0.00"
        // is still shown.
        if (priceBreakup.handlingCharges.equals("0")) {
            view.findViewById<LinearLayout>(R.id.ll_internet_handling_charges).visibility = View.GONE
        } else {
            view.findViewById<LinearLayout>(R.id.ll_internet_handling_charges).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tv_internet_handling_charges).text = String.format(
                    "%s",
                    CurrencyFormatter.getInstance().formatPrice(priceBreakup.handlingCharges)
            )
        }

        view.findViewById<TextView>(R.id.btn_done).setOnClickListener { bottomSheetDialog?.dismiss() }

        bottomSheetDialog?.setContentView(view)
    }

    fun showRecipientList(videoRecipients: List<String>, previewRecipients: List<String>) {
        // Returns quietly when the fragment is detached, since the sheet needs an activity
        // context.
        val context: Context = activity ?: return

        bottomSheetDialog = BottomSheetDialog(context)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_recipient_list, null)

        // setup recycler view
        view.findViewById<RecyclerView>(R.id.recycler_recipients).run {
            layoutManager = LinearLayoutManager(context)
            itemAnimator = DefaultItemAnimator()
            // The video restriction header is always hidden; sections inside the list take its
            // place.
            view.findViewById<TextView>(R.id.tv_video_restriction_title).visibility = View.GONE
            view.findViewById<View>(R.id.divider_video_restriction).visibility = View.GONE

            val adapterItems = arrayListOf<ViewItem>()

            if (videoRecipients.isNotEmpty()) {
                adapterItems.add(SectionItem(getString(R.string.video_permission)))
                for (item in videoRecipients) {
                    adapterItems.add(RecipientItem(item))
                }
            }

            if (previewRecipients.isNotEmpty()) {
                // A divider is added only when a video section precedes the preview section, so a
                // single section has none.
                if (adapterItems.isNotEmpty()) adapterItems.add(DividerItem())
                adapterItems.add(SectionItem(getString(R.string.preview_course_feature)))
                for (item in previewRecipients) {
                    adapterItems.add(RecipientItem(item))
                }
            }

            adapter = RecipientAdapter(adapterItems)
        }

        view.findViewById<TextView>(R.id.tv_done).setOnClickListener { bottomSheetDialog?.dismiss() }

        bottomSheetDialog?.setContentView(view)
        bottomSheetDialog?.show()
    }

    override fun onBackRequested() {
        listener?.onBackRequested()
    }

    fun openTestStats(testModel: ContentBaseModel) {
        startActivity(Intent(context, StoreTestStatsActivity::class.java)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_BATCH_TEST_ID", testModel.testId)
                .putExtra("PARAM_CONTENT_ID", testModel.id)
                .putExtra("PARAM_TEST_NAME", testModel.name)
                .putExtra("PARAM_NO_OF_ATTEMPTS", testModel.numberOfAttemptsRemaining)
                .putExtra("IS_SUBJECTIVE_TEST", testModel.typeOfTest.isYes())
                .putExtra("PARAM_EMBLEM", testModel.emblem as? Parcelable))
    }

    fun showResalePricing(resalePricingModel: ResalePricingModel) {
        // Like the pricing sheet, this sheet is created but not shown here.
        bottomSheetDialog = BottomSheetDialog(requireActivity())
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_resale_pricing, null)

        view.findViewById<TextView>(R.id.tv_price).text = String.format(
                "%s",
                CurrencyFormatter.getInstance().formatPrice(resalePricingModel.minPrice)
        )

        // The doubled percent sign prints a literal %, so a share of 20 shows as "20%".
        view.findViewById<TextView>(R.id.tv_discount).text = String.format(
                "%s%%",
                resalePricingModel.priceShare
        )

        if (!resalePricingModel.description.isNullOrEmpty()) {
            view.findViewById<LinearLayout>(R.id.ll_discount_price_info).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tv_discount_price_info).text = resalePricingModel.description
        } else {
            view.findViewById<LinearLayout>(R.id.ll_discount_price_info).visibility = View.GONE
        }

        view.findViewById<TextView>(R.id.btn_done).setOnClickListener { bottomSheetDialog?.dismiss() }

        bottomSheetDialog?.setContentView(view)
    }

    override fun downloadContent(context: Context, contentBaseModel: ContentBaseModel) {
        // The content is kept so the download can be resumed once permission request 72 is
        // answered.
        this.contentModel = contentBaseModel
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            contentPresenter?.startDownload(context, contentBaseModel, this)
        } else {
            presenter.getPermissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE).also {
                requestPermissions(72,
                        *it
                )
            }

        }
    }


    override fun hasNonEmptyLayout(): Boolean {
        // True only when the layout exists and is empty.
        return binding.nel != null && !binding.nel.hasContent()
    }

    private fun reloadData() {
        // Loading is shown before the fetch so stale data is not presented as current.
        showLoading(false)
        loadCourseData()
    }

}
