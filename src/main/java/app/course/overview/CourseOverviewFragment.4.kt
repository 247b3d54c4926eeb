package app.course.overview

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.data.model.videostore.overview.CouponsModel
import co.classplus.app.data.model.videostore.overview.GetOverviewModel
import co.classplus.app.data.model.videostore.overview.live.UpcomingLiveModel
import co.classplus.app.ui.base.DeeplinkHandler
import co.classplus.app.ui.common.offline.manager.OfflineManager
import co.classplus.app.ui.common.videostore.batchdetail.overview.AddAddressActivity
import co.classplus.app.ui.common.videostore.batchdetail.overview.EditDeleteAddressActivity
import co.classplus.app.ui.common.videostore.recommendCourse.RecommendCourseActivity
import co.jarvis.seth.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import i8.BaseFragment
import j7.Analytics
import app.enums.Logger
import gs.JsonMapper
import utils.isInvalid
import utils.isNotInvalid
import utils.isYes
import utils.toVisibleOrGone
import s7.CouponSheetBinding
import upcoming.live.UpcomingLiveAdapter
import upcoming.live.UpcomingLiveAdapter2
import yb.ContentPresenter
import javax.inject.Inject

class CourseOverviewFragment : BaseFragment(), CourseOverviewView, ContentPresenter.ContentPresenterCallback,
    CouponAdapter.LiveClassListener,
    AddressHelper.AddressListener,
    CoownerView.InstallmentListener, UpcomingLiveAdapter.UpcomingLiveListener,
    UpcomingLiveAdapter2.SheetLiveListener, MultipleValidityAdapter.OfflineListener {
    companion object {
        /**
         * The course id and name go into the arguments so they survive fragment recreation.
         */
        fun newInstance(courseId: Int, isPurchased: Boolean, name: String?): CourseOverviewFragment {
            val args = Bundle().apply {
                putInt("PARAM_COURSE_ID", courseId)
                putString("PARAM_COURSE_NAME", name)
            }
            val fragment = CourseOverviewFragment()
            fragment.arguments = args
            return fragment
        }
    }

    var listener: CourseOverviewListener? = null

    private lateinit var rootView: View
    /**
     * -1 means no saved address yet. The buy flow then opens the add screen instead of
     * edit/delete.
     */
    private var addressId: Int? = -1
    private var courseId: Int = -1
    private var couponStatus: Int = 0

    private var courseName: String? = null
    private var selectedId: Int? = null
    private var hasCouponData: Boolean = false
    private var overviewModel: GetOverviewModel.OverViewModel? = null
    /**
     * This stays true until the first load that runs with the presenter ready.
     */
    private var isFirstLoad = true
    private var offlineManager: OfflineManager? = null

    private val extraParams = HashMap<String, String>()
    private var selectedContent: ContentBaseModel? = null

    private var priceDetailAdapter: CouponAdapter2? = null

    private var bottomSheetDialog: BottomSheetDialog? = null

    private lateinit var binding: CouponSheetBinding

    private var bottomSheetDialog3: BottomSheetDialog? = null

    private var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    private var batchName: String? = null

    private var bottomSheetAdapter: CoownerView? = null

    @Inject
    lateinit var presenter2: CourseOverviewPresenter<CourseOverviewView>

    private fun onPublishClick(
        overViewModel: GetOverviewModel.OverViewModel?,
        fragment: CourseOverviewFragment, view: View
    ) {
        // Only a canPublishCourse value of 1 may publish. Everyone else gets the owner-only
        // message.
        if (overViewModel?.overViewCourseModel?.metadata?.canPublishCourse == 1) {
            fragment.listener?.publishCourse()
        } else {
            fragment.showMessage(fragment.getString(R.string.only_owner_can_publish_this_course))
        }

    }

    private fun onEnrollClick(fragment: CourseOverviewFragment, view: View) {
        fragment.trackCourseEvent("content_market_course_imported")
        // Enrolling requires the terms box to be checked. Otherwise only a message is shown,
        // though the import event is still tracked first.
        if (fragment.binding.termsCheckBox.isChecked) {
            fragment.getPresenter().enroll(fragment.courseId)
        } else {
            fragment.showMessage(fragment.getString(R.string.agree_terms_conditions))
        }
    }

    private fun dismissBottomSheet(fragment: CourseOverviewFragment, view: View) {
        fragment.bottomSheetDialog?.dismiss()
    }

    private fun onRecommendClick(
        fragment: CourseOverviewFragment, overViewModel: GetOverviewModel.OverViewModel?,
        view: View
    ) {
        val map = HashMap<String, Any>()
        map["course_id"] = fragment.courseId
        overViewModel?.overViewCourseModel?.details?.name?.let {
            map["course_name"] = it
        }
        fragment.getPurchaseStatus()?.let {
            map["course_status"] = it
        }
        // The coupon and viewed flags are sent as booleans, not raw values.
        map["has_coupon"] = overViewModel?.overViewCourseModel?.metadata?.hasCoupon.isYes()
        map["has_viewed"] = overViewModel?.overViewCourseModel?.metadata?.hasViewed.isYes()

        Analytics.sendEvent(
            "course_recommend_click",
            map, fragment.requireContext()
        )

        fragment.startActivity(
            RecommendCourseActivity.newIntent(
                fragment.requireContext(),
                overViewModel?.overViewCourseModel?.metadata?.id ?: -1,
                overViewModel?.overViewCourseModel?.details?.name ?: "",
                overViewModel?.overViewCourseModel?.metadata?.recommendTitle,
                overViewModel?.overViewCourseModel?.metadata?.recommendMessage
            )
        )
    }


    private fun onShareClick2(
        overViewModel: GetOverviewModel.OverViewModel?,
        fragment: CourseOverviewFragment, view: View
    ) {
        // Share links are shown only when the flag is yes and links exist. Otherwise the course
        // name is shared, and a null name becomes the text "null".
        if (overViewModel?.overViewCourseModel?.metadata?.toShowShareObjects.isYes()) {
            overViewModel?.overViewCourseModel?.socialLinks?.let {
                fragment.listener?.showShareLinks(it) // To show links to share if required
            }
        } else {
            val courseName = overViewModel?.overViewCourseModel?.details?.name
            fragment.shareCourse(courseName.toString())
        }
    }

    private fun dismissDialog(fragment: CourseOverviewFragment, view: View) {
        fragment.bottomSheetDialog3?.dismiss()
    }

    private fun onLikeClick(
        itemImpression: Int, fragment: CourseOverviewFragment,
        metaData: GetOverviewModel.MetaData, overViewModel: GetOverviewModel.OverViewModel,
        view: View
    ) {
        // A yes impression sends the user to login instead of toggling the like.
        if (itemImpression.isYes()) {
            fragment.openLoginRegistration()
        } else {
            val map = HashMap<String, Any>()
            map["course_id"] = metaData.id
            map["course_Name"] = overViewModel.overViewCourseModel?.details?.name.toString()
            // The new like state is the flip of the current one: isLiked 1 gives 0 and 0 gives 1.
            // This only holds while isLiked is 0 or 1.
            map["status"] = (1 - metaData.isLiked).toString()
            fragment.getPurchaseStatus()?.let {
                map["course_status"] = it
            }
            Analytics.sendEvent("course_like_click", map, fragment.requireContext())
            // The presenter gets the same flipped value that the event reported, so the two stay
            // in step.
            fragment.getPresenter().likeCourse(fragment.courseId, 1 - metaData.isLiked)
        }
        // This runs after either branch, but only for a logged-in user.
        if (fragment.getPresenter().isLoggedIn()) fragment.listener?.logEvent(
            "liked_course",
            fragment.hasCouponData
        )
    }

    private fun onLikeUpdate(f: (Any?) -> Unit, like: Any?) {
        f(like)
    }

    private fun onBuyNowClick(
        overViewModel: GetOverviewModel.OverViewModel,
        fragment: CourseOverviewFragment, purchaseStatus: Int, view: View
    ) {

        // With physical delivery, an address screen is shown before checkout. Request code 123
        // keeps this result apart from the 122 used by onPhysicalDeliveryClick.
        if (overViewModel.overViewCourseModel?.physicalShipment?.isPhysicalDeliveryEnabled.isYes()) {
            val intent = Intent(
                fragment.requireContext(),
                if (fragment.addressId.isInvalid()) AddAddressActivity::class.java
                else EditDeleteAddressActivity::class.java
            )
            // The states list is serialized to JSON only when present, so the address screen may
            // receive no STATE_ADDRESS extra.
            if (overViewModel.overViewCourseModel?.states != null) {
                intent.putExtra(
                    "STATE_ADDRESS", JsonMapper().toJson(
                        overViewModel.overViewCourseModel?.states
                    )
                )
            }
            intent.putExtra("IS_BUY_PROCESS", true)
            fragment.startActivityForResult(intent, 123)
        } else {
            fragment.startCheckout(purchaseStatus, false, false)
        }
    }

    private fun onBuyUpdate(f: (Any?) -> Unit, addressName: Any?) {
        f(addressName)
    }

    private fun observeContentState(
        fragment: CourseOverviewFragment,
        resource: DeeplinkHandler<Pair<Boolean, ContentBaseModel>>
    ) {
        fragment.handleContentState(resource)
    }

    private fun onCheckoutClick(fragment: CourseOverviewFragment, purchaseStatus: Int, view: View) {
        fragment.startCheckout(purchaseStatus = purchaseStatus, withSummary = false, isAddToCart = true)

    }

    private fun onPhysicalDeliveryClick(fragment: CourseOverviewFragment, it: View?) {
        // Without metadata, the tap does nothing.
        fragment.overviewModel?.overViewCourseModel?.metadata ?: return
        if (fragment.overviewModel?.overViewCourseModel?.metadata?.isPhysicalDeliveryEnabled.isYes()) {
            val intent = Intent(fragment.requireContext(), AddAddressActivity::class.java)
            fragment.overviewModel?.overViewCourseModel?.states?.let {
                intent.putExtra("STATE_ADDRESS", JsonMapper().toJson(it))
            }
            fragment.startActivityForResult(intent, 122)
        } else {
            // Without physical delivery, sign-up takes priority over the listener's default
            // action.
            if (fragment.overviewModel?.overViewCourseModel?.metadata?.showSignUp.isYes()) {
                fragment.openLoginRegistration()
            } else {
                fragment.listener?.openDefaultAction()
            }

        }
    }


    private fun startCheckout(purchaseStatus: Int, withSummary: Boolean, isAddToCart: Boolean) {
        // The address is handed to the listener before checkout opens, and only when one has been
        // chosen.
        if (addressId.isNotInvalid()) listener?.setAddressId(addressId)
        listener?.logEvent("fb_mobile_initiated_checkout", hasCouponData)
        // A yes purchaseStatus takes the login path. An analytics failure is caught and logged, so
        // login still opens.
        if (purchaseStatus.isYes()) {
            try {
                val hashMap = hashMapOf<String, Any>()
                hashMap["screen_name"] = "course"
                Analytics.sendEvent(
                    "guest_course_buy_now_click",
                    hashMap,
                    requireContext()
                )
            } catch (ex: java.lang.Exception) {
                Logger.logException(ex)
            }
            openLoginRegistration()
        } else {
            // The summary opens before the course section, and only when asked for.
            if (withSummary) listener?.openCheckoutSummary(couponStatus, courseName)
            listener?.openCourseSection(
                "course_overview",
                isAddToCart
            )
        }
        // Checkout is tracked on both paths, after the listener calls.
        getPresenter().trackCheckout(courseId)
    }


    override fun applyCoupon(couponsModel: CouponsModel) {
        val couponCode = couponsModel.coupon?.code
        val redeemId = couponsModel.coupon?.redeemId
        // A coupon without both a code and a redeem id is silently ignored.
        if (couponCode != null && redeemId != null) {
            getPresenter().redeemCoupon(couponCode, redeemId)
        }

    }

    /**
     * The sheet is closed before the reload so it does not show stale live-class data.
     */
    override fun onLiveClassDeleted() {
        bottomSheetDialog?.dismiss()
        trackCourseEvent(
            "live_class_deleted"
        )
        loadCourseData()
    }

    fun showRestrictionInfo(restrictionInfo: List<GetOverviewModel.OverviewRestrictionInfoModel>) {
        val activity = activity ?: return
        // Every call builds a new dialog and replaces the field, so dismissBottomSheet closes only
        // the latest one.
        bottomSheetDialog = BottomSheetDialog(activity)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_recipient_list, null)

        view.findViewById<TextView>(R.id.tv_video_restriction_title).visibility = View.VISIBLE
        view.findViewById<View>(R.id.divider_video_restriction).visibility = View.VISIBLE

        //Init recycler adapter
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_recipients)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.itemAnimator = DefaultItemAnimator()

        //Generate list
        val dataList: MutableList<Any> = ArrayList<Any>()
        // Each restriction adds a heading followed by its texts, numbered from 1. For example, two
        // texts give items 1 and 2. A null textList leaves only the heading.
        if (restrictionInfo.isNotEmpty()) {
            restrictionInfo.forEach { content ->
                dataList.add(HeadingItem(content.subHeading, false))
                content.textList?.forEachIndexed { textIndex, text ->
                    dataList.add(TextItem(text, textIndex + 1))
                }
            }
        }

        val adapter = RestrictionAdapter(dataList)
        recyclerView.adapter = adapter

        //Init bottomsheet stuff
        view.findViewById<TextView>(R.id.tv_done).setOnClickListener { onDismissDialogClick(this,it) }
        bottomSheetDialog?.setContentView(view)
        bottomSheetDialog?.show()
    }

    override fun onDotMenuClick(
        anchor: View,
        liveClass: UpcomingLiveModel,
        position: Int,
    ) {
        val layoutInflater = LayoutInflater.from(context)
        val popupView = layoutInflater.inflate(R.layout.popup_menu_layout, null)
        val popupWindow =
            PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true)
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        // The popup is shown offset 150 px left and up from the anchor. The background drawable is
        // set so the focusable popup can be dismissed by touching outside it.
        popupWindow.showAsDropDown(anchor, -150, -150)

        val menuOption2 = popupView.findViewById<TextView>(R.id.menu_option_1)
        val menuOption22 = popupView.findViewById<TextView>(R.id.menu_option_2)
        val menuOption3 = popupView.findViewById<TextView>(R.id.menu_option_3)
        val menuOption4 = popupView.findViewById<TextView>(R.id.menu_option_4)

        // Without a dot-menu model, every option keeps the visibility given by its layout.
        liveClass.upcomingDotMenu?.let {
            menuOption2.visibility = it.canEdit.isYes().toVisibleOrGone()
            menuOption22.visibility = it.canDuplicate.isYes().toVisibleOrGone()
            menuOption3.visibility = it.canDelete.isYes().toVisibleOrGone()
            menuOption4.visibility = it.canShare?.isYes().toVisibleOrGone()
        }

        menuOption2.text = getString(R.string.edit)
        menuOption2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_course, 0, 0, 0)
        menuOption22.text = getString(R.string.duplicate_text)
        menuOption22.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_duplicate, 0, 0, 0)

        menuOption3.text = getString(R.string.delete)
        menuOption3.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_delete_new, 0, 0, 0)

        menuOption4.text = getString(R.string.share)
        menuOption4.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_gray, 0, 0, 0)


        menuOption2.setOnClickListener { onEditFromPopupClick(popupWindow, this, liveClass, position, it) }
        menuOption22.setOnClickListener { onDuplicateFromPopupClick(popupWindow, this, liveClass,it) }
        menuOption3.setOnClickListener { onDeleteFromPopupClick(popupWindow, this, liveClass,it) }
        menuOption4.setOnClickListener { onShareFromPopupClick(this, liveClass,it) }
        trackEvent(
            "live_class_more_options_click",
            courseId,
            overviewModel?.overViewCourseModel?.details?.name
        )
    }



    /**
     * Loading is skipped until the presenter has been injected, so an early call does nothing. The
     * current isFirstLoad value is passed to both the fetch and the loading state before it is
     * cleared, so only the first successful call reports a first load.
     */
    override fun loadCourseData() {
        if (::presenter2.isInitialized) {
            getPresenter().fetchOverview(courseId, isFirstLoad, selectedId)
            listener?.setLoadingState(isFirstLoad)
            isFirstLoad = false
            // Content is refreshed on every load, not only the first one.
            refreshContent(true)
        }
    }


}
