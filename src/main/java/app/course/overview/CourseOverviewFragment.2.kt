package app.course.overview

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.analytics.Analytics
import app.base.BaseFragment
import app.content.ContentPresenter
import app.enums.Constants
import app.enums.DeeplinkNavigator
import app.enums.ShareHelperFactory
import app.extensions.isInvalid
import app.extensions.isYes
import co.classplus.app.data.model.batch.overview.BatchDetailsModel
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.data.model.videostore.overview.CouponLabelModel
import co.classplus.app.data.model.videostore.overview.CourseCouponsModel
import co.classplus.app.data.model.videostore.overview.GetOverviewModel
import co.classplus.app.ui.common.offline.manager.OfflineManager
import co.classplus.app.ui.common.videostore.batchdetail.overview.AddAddressActivity
import co.classplus.app.ui.common.videostore.batchdetail.overview.EditDeleteAddressActivity
import co.jarvis.seth.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import upcoming.live.UpcomingLiveAdapter
import upcoming.live.UpcomingLiveAdapter2
import app.helpers.JsonMapper
import java.util.HashMap
import java.util.Locale
import javax.inject.Inject

class CourseOverviewFragment : BaseFragment(), CourseOverviewView,
    ContentPresenter.ContentPresenterCallback, CouponAdapter.LiveClassListener,
    AddressHelper.AddressListener, CoownerView.InstallmentListener, UpcomingLiveAdapter.UpcomingLiveListener,
    UpcomingLiveAdapter2.SheetLiveListener, OfflineHelper.OfflineListener {

    @Inject
    lateinit var presenter2: CourseOverviewPresenter<CourseOverviewView>

    private var listener: CourseOverviewListener? = null
    private var courseId: Int = -1
    private var courseName: String? = null
    private var batchName: String? = null
    private var courseCode: String? = null
    private var contentBaseModel: ContentBaseModel? = null
    private var couponCodeInput: EditText? = null
    private var bottomSheetDialog: BottomSheetDialog? = null
    private var bottomSheetDialog2: BottomSheetDialog? = null
    private var bottomSheetDialog3: BottomSheetDialog? = null
    private var rootView: View? = null
    private val extraParams = HashMap<String, String>()

    private var priceDetailAdapter: CouponAdapter2? = null
    private var couponAdapter: CouponAdapter? = null
    private var overviewModel: GetOverviewModel.OverViewModel? = null
    private var addressId: Int? = -1
    private var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    private var bottomSheetAdapter: CoownerView? = null
    private var isLoading = false
    private var couponsListener: UpcomingLiveAdapter? = null
    private var offlineManager: OfflineManager? = null

    companion object {

        fun onCouponActionClick(
            actionLabel: String,
            fragment: CourseOverviewFragment,
            text: CouponLabelModel?,
            view: View?,
        ) {
            if (actionLabel.equals(fragment.getString(R.string.remove_caps), true)) {
                // Analytics failures are swallowed so a tracking error never blocks the coupon
                // action that follows.
                try {
                    val extraParams = HashMap<String, Any?>().apply {
                        put("course_id", fragment.courseId)
                        text?.text?.let { put("coupon_code", it) }
                    }
                    Analytics.track("course_coupon_removed", extraParams, fragment.requireContext())
                } catch (_: Exception) {
                }
                // The event is tracked before this check, so a removal attempt is logged even when
                // no request is sent because the code or redeem id is missing.
                if (text?.text == null || text.redeemId == null) return
                fragment.getPresenter()
                    .removeCoupon(text.text!!, text.redeemId!!)
            } else {
                // Any label other than "remove" (compared case-insensitively) is treated as
                // opening the coupon list: it starts a checkout with -1 in the fourth slot and
                // then shows the second sheet.
                HashMap<String, Any?>().apply {
                    put("course_id", fragment.courseId)
                }.also { map ->
                    Analytics.track("course_coupons_list_view", map, fragment.requireContext())
                }
                fragment.getPresenter()
                    .startCheckoutWithBundle(
                        true,
                        fragment.courseId,
                        fragment.overviewModel?.overViewCourseModel?.multipleValiditySelected.isYes(),
                        -1,
                        fragment.overviewModel?.overViewCourseModel?.metadata?.bundleData?.bundleId
                    )
                fragment.bottomSheetDialog2?.show()
            }
        }

        fun onCouponApplyClick(
            textView: TextView,
            fragment: CourseOverviewFragment,
            couponsModel: CourseCouponsModel,
            path: View?,
        ) {
            val buttonLabel = textView.text.toString()
            if (buttonLabel.equals(fragment.getString(R.string.apply_caps), true)) {
                try {
                    val extraParams = HashMap<String, Any?>().apply {
                        put("course_id", fragment.courseId)
                        couponsModel.data?.label?.let { put("coupon_code", it) }
                        put("coupon_name", couponsModel.data?.label?.text ?: "")
                    }
                    Analytics.track("course_coupon_applied", extraParams, fragment.requireContext())
                } catch (_: Exception) {
                }
                // A blank code never reaches the presenter; the user sees a prompt instead. Note
                // that a null input field turns into the text "null" here, which is not blank.
                if (fragment.couponCodeInput?.text.toString().isBlank().not()) {
                    fragment.getPresenter().applyCoupon(
                        fragment.couponCodeInput?.text.toString(),
                        fragment.courseId,
                        fragment.courseCode
                    )
                    // The field is uppercased only after the request is sent, so the presenter
                    // receives the text exactly as typed.
                    fragment.couponCodeInput?.let { it.setText(it.text.toString().uppercase(Locale.getDefault())) }
                    // Rewriting the text resets the cursor, so it is moved back to the end; for
                    // "abc" the selection becomes 3.
                    fragment.couponCodeInput?.setSelection(fragment.couponCodeInput?.text.toString().length)
                } else {
                    fragment.showMessage(fragment.getString(R.string.enter_coupon_code))
                }
            } else if (buttonLabel.equals(fragment.getString(R.string.remove_caps), true)) {
                try {
                    val extraParams = HashMap<String, Any?>().apply {
                        put("course_id", fragment.courseId)
                        couponsModel.data?.label?.code?.let { put("coupon_code", it) }
                    }
                    Analytics.track("course_coupon_removed", extraParams, fragment.requireContext())
                } catch (_: Exception) {
                }
                // Both the code and the redeem id are needed for removal, and the non-null
                // assertions below depend on this early return.
                if (couponsModel.data?.label?.code == null || couponsModel.data?.label?.redeemId == null) return
                fragment.getPresenter()
                    .removeCoupon(couponsModel.data?.label?.code!!, couponsModel.data?.label?.redeemId!!)
                fragment.couponCodeInput?.let { it.setText(it.text.toString().uppercase(Locale.getDefault())) }
                fragment.couponCodeInput?.setSelection(fragment.couponCodeInput?.text.toString().length)
            }
        }

        /**
         * If neither joining nor going live is allowed, both views are still made visible but keep
         * whatever text they already had.
         */
        fun updateJoinButton(
            view1: TextView,
            view: TextView,
            f: CourseOverviewFragment,
        ) {
            view1.visibility = View.VISIBLE
            view.visibility = View.VISIBLE
            if (f.getPresenter().canJoinNow()) {
                view1.text = f.getString(R.string.join_now).uppercase(Locale.getDefault())
                view.text = f.getString(R.string.click_on_join_now)
            } else if (f.getPresenter().canGoLive()) {
                view1.text = f.getString(R.string.go_live).uppercase(Locale.getDefault())
                view.text = f.getString(R.string.click_on_go_live)
            }
        }

        fun onLiveCardClick(
            f: CourseOverviewFragment,
            it: BatchDetailsModel.LiveCard,
            itemView: View?,
        ) {
            // Only the go-live path is tracked, and tracking happens before the eligibility check,
            // so it is logged even when the buy sheet is shown instead.
            if (f.getPresenter().canGoLive()) {
                val extraParams = HashMap<String, Any?>().apply {
                    put("course_id", f.courseId)
                    f.overviewModel?.overViewCourseModel?.details?.name?.let { put("course_name", it) }
                }
                Analytics.track("course_go_live", extraParams, f.requireContext())
            }
            if (it.isLiveClassEligible.isYes()) {
                if (it.cta.deeplink != null) {
                    // For an existing session the flag is copied into paramThree of the deeplink
                    // before navigation, so the target screen receives it.
                    if (it.cta.isExistingSession == Constants.YesNoInvalid.YES.value) {
                        it.cta.deeplink!!.paramThree = it.cta.isExistingSession.toString()
                    }
                    // These two screens are started through an explicit intent so the course name
                    // from the arguments can be attached; if buildIntent returns null,
                    // startActivity receives null.
                    if (it.cta.deeplink?.screen == "AGORA_LIVE" || it.cta.deeplink?.screen == "AGORA_NEW") {
                        f.startActivity(
                            DeeplinkNavigator.buildIntent(f.requireContext(), it.cta.deeplink!!)
                                ?.putExtra("PARAM_BATCH_NAME", f.arguments?.getString("PARAM_COURSE_NAME"))
                        )
                    } else {
                        // All other screens open through the navigator, with the click source
                        // marked as the course scope.
                        DeeplinkNavigator.open(
                            f.requireContext(),
                            it.cta.deeplink!!.apply { clickSource = Constants.EntityScope.COURSE.value.toString() }
                        )
                    }
                }
            } else f.showBuyBottomSheet(it)
        }

        fun onLiveCardAction(
            it: BatchDetailsModel.LiveCard,
            f: CourseOverviewFragment,
            v: View?,
        ) {
            // Unlike onLiveCardClick, a card with no cta returns here before the eligibility
            // check, so the buy sheet is not shown for it.
            if (it.cta == null) return
            if (it.isLiveClassEligible.isYes()) {
                if (it.cta.deeplink == null) return
                if (it.cta.deeplink?.screen == "AGORA_LIVE" || it.cta.deeplink?.screen == "AGORA_NEW") {
                    f.startActivity(
                        DeeplinkNavigator.buildIntent(f.requireContext(), it.cta.deeplink!!)
                            ?.putExtra("PARAM_BATCH_NAME", f.arguments?.getString("PARAM_COURSE_NAME"))
                    )
                } else {
                    DeeplinkNavigator.open(
                        f.requireContext(),
                        it.cta.deeplink!!.apply { clickSource = Constants.EntityScope.COURSE.value.toString() }
                    )
                }
            } else f.showBuyBottomSheet(it)
        }

        fun onCertificateClick(
            it: GetOverviewModel.CertificateDetail?,
            f: CourseOverviewFragment,
            v: View?,
        ) {
            it?.deeplink?.let {
                DeeplinkNavigator.open(f.requireContext(), it, null)
            }
        }

        fun onInstallmentsClick(
            properties: HashMap<String, Any?>,
            f: CourseOverviewFragment,
            it: GetOverviewModel.InstallmentsData?,
            view: View?,
        ) {
            Analytics.track("course_pay_via_installments", properties, f.requireContext())
            it?.deeplink?.let {
                DeeplinkNavigator.open(f.requireContext(), it, null)
            }
        }

        fun onInstallmentsDataClick(
            it: GetOverviewModel.InstallmentsData?,
            f: CourseOverviewFragment,
            view: View?,
        ) {
            it?.deeplink?.let {
                DeeplinkNavigator.open(f.requireContext(), it, null)
            }
        }

        fun onInstallmentEmblemClick(
            properties: HashMap<String, Any?>,
            f: CourseOverviewFragment,
            it: GetOverviewModel.InstallmentEmblem?,
            view: View?,
        ) {
            Analytics.track("course_pay_via_installments", properties, f.requireContext())
            it?.deeplink?.let {
                DeeplinkNavigator.open(f.requireContext(), it, null)
            }
        }

        fun onShareClick(
            it: GetOverviewModel.OverViewModel?,
            f: CourseOverviewFragment,
            v: View?,
        ) {
            // When share objects are enabled the social links go to the listener; if there are
            // none, nothing happens at all and no event is tracked.
            if (it?.overViewCourseModel?.metadata?.toShowShareObjects.isYes()) {
                val socialLinks = it?.overViewCourseModel?.socialLinks ?: return
                f.listener?.showShareOptions(socialLinks)
            } else {
                (HashMap<String, Any?>().apply {
                    put("share_from", "WhatsApp Share")
                    put("course_id", f.courseId)
                    // toString on a null name gives the text "null", so the event always has a
                    // course_name value.
                    put("course_name", it?.overViewCourseModel?.details?.name.toString())
                }).also {
                    Analytics.track("course_share_click", it, f.requireContext())
                }
                ShareHelperFactory.create().shareCourse(
                    f.isLoading,
                    it?.overViewCourseModel?.details?.name,
                    it?.overViewCourseModel?.details?.shareUrl,
                    f.requireContext()
                )
            }
        }

        fun onAddressClick(
            f: CourseOverviewFragment,
            courseId: Int,
            v: View?,
        ) {
            // Physical delivery asks for an address before checkout
            if (f.overviewModel?.overViewCourseModel?.physicalShipment?.isPhysicalDeliveryEnabled.isYes()) {
                val intent =
                    (if (f.addressId.isInvalid()) Intent(f.requireContext(), AddAddressActivity::class.java)
                    else Intent(f.requireContext(), EditDeleteAddressActivity::class.java)).apply {

                        // The states list is sent as JSON only when present; the states lambda
                        // parameter is unused, and the list is read from the model again.
                        f.overviewModel?.overViewCourseModel?.states?.let { states ->
                            putExtra(
                                "STATE_ADDRESS",
                                JsonMapper().toJson(f.overviewModel?.overViewCourseModel?.states
                                )
                            )
                        }
                        // This flag tells the address screen it was opened during a purchase.
                        putExtra("IS_BUY_PROCESS", true)
                    }
                // The result arrives with request code 123, so onActivityResult has to match that
                // value.
                f.startActivityForResult(intent, 123)
            } else {
                // Without physical delivery, the first sheet is dismissed and checkout starts
                // directly.
                f.bottomSheetDialog?.dismiss()
                f.startCheckout(courseId, true, false)
            }
        }

        fun onOpenBottomSheet(
            f: CourseOverviewFragment,
            v: View?,
        ) {
            f.bottomSheetDialog3?.show()
            // A peek height of 0 together with the expanded state means that collapsing the sheet
            // hides it fully rather than leaving a strip visible.
            f.bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            f.bottomSheetBehavior?.peekHeight = 0
        }

        fun onDismissSheetClick(
            f: CourseOverviewFragment,
            v: View?,
        ) {
            f.bottomSheetDialog?.dismiss()
        }

        /**
         * isEnrolled is accepted but never put into the arguments, so the fragment cannot read it
         * later.
         */
        fun newInstance(courseId: Int, isEnrolled: Boolean, courseName: String?): CourseOverviewFragment {
            val args = Bundle()
            val fragment = CourseOverviewFragment()
            args.putInt("PARAM_COURSE_ID", courseId)
            args.putString("PARAM_COURSE_NAME", courseName)
            // The id and name travel in the arguments Bundle so they survive the fragment being
            // recreated; the live-card handlers read PARAM_COURSE_NAME from it.
            fragment.arguments = args
            return fragment
        }
    }
}
