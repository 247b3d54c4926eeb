package app.course.overview

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import co.classplus.app.data.model.common.deeplink.DeeplinkModel
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.data.model.videostore.overview.CouponPriceDetail
import co.classplus.app.data.model.videostore.overview.CourseCouponsModel
import co.classplus.app.data.model.videostore.overview.GetOverviewModel
import co.classplus.app.data.model.videostore.overview.live.UpcomingLiveModel
import co.classplus.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.classplus.app.ui.common.offline.manager.OfflineManager
import co.classplus.app.ui.student.cms.instructions.InstructionsActivity
import co.classplus.app.ui.student.cms.web.CMSWebviewActivity
import co.classplus.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import co.jarvis.seth.R
import i8.BaseFragment
import j7.Analytics
import utils.isGreaterThan
import utils.isNotEmpty
import utils.isYes
import app.enums.Constants
import app.enums.DeeplinkNavigator
import app.enums.ImageLoader
import app.enums.Logger
import s7.CouponSheetBinding
import upcoming.live.UpcomingLiveAdapter
import upcoming.live.UpcomingLiveSheetAdapter
import yb.ContentPresenter

class CourseOverviewFragment : BaseFragment(), ContentPresenter.ContentPresenterCallback, CourseOverviewView, CouponAdapter.LiveClassListener, AddressHelper.AddressListener,
    CoownerView.InstallmentListener, UpcomingLiveAdapter.UpcomingLiveListener, UpcomingLiveSheetAdapter.SheetLiveListener,
    MultipleValidityAdapter.OfflineListener {

    var courseAdapter: CourseAdapter? = null
    var courseName: String? = null
    var courseCode: String? = null
    var couponStatus = 0
    var hasCouponData = false
    var contentModel: ContentBaseModel? = null
    lateinit var multipleValidityListAdapter: MultipleValidityAdapter
    var upcomingBottomSheetLiveAdapter: UpcomingLiveSheetAdapter? = null
    var bottomSheetDialog: com.google.android.material.bottomsheet.a_2? = null
    var priceDetailAdapter: PriceDetailAdapter? = null
    var couponAdapter: CouponAdapter? = null
    lateinit var binding: CouponSheetBinding
    val paramsMap = HashMap<String, String>()
    var courseId = -1

    var overviewModel: GetOverviewModel.OverViewModel? = null
    var isFirstLoad = true

    var listener: CourseOverviewListener? = null

    /**
     * Analytics failures are logged and swallowed, so tracking never breaks the calling flow.
     * requireActivity throws when the fragment is detached, which is caught here too.
     */
    fun trackEvent(eventName: String, courseId: Int, label: String) {
        try {
            val data = HashMap<String, Any>()
            data["course_id"] = courseId
            data["course_name"] = overviewModel?.overViewCourseModel?.details?.name ?: ""
            Analytics.logEvent(eventName,  data, requireActivity())
        } catch (e:Exception) {
            Logger.w(e)
        }
    }

    fun openLoginRegistration() {
        val deeplink = DeeplinkModel()
        deeplink.screen = "UTIL_LOGIN_REGISTRATION"
        deeplink.paramOne = "level_0"
        DeeplinkNavigator.openDeeplink(requireContext(), deeplink, null)
    }


    fun downloadReceipt(url: String?) {
        // A null or empty URL means the receipt does not exist yet.
        if (TextUtils.isEmpty(url)) {
            showToast(R.string.receipt_not_generated_yet)
        } else if (hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            val bundle = Bundle()
            bundle.putString("param_download_url", url)
            requireContext().startService(Intent(requireContext(), DownloadPaymentReceiptService::class.java).putExtra("param_bundle", bundle))
            showToast(R.string.receipt_being_downloaded_check_notification)
        } else askForPermissions(69, *presenter.getPermissionRequests(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    fun animateView(view: View, start: Float, end: Float) {
        val rotationAnimator = ValueAnimator.ofFloat(start, end)
        rotationAnimator.duration = 250
        rotationAnimator.addUpdateListener { animation -> onRotationUpdate(view, animation) }
        rotationAnimator.start()
    }

    fun openTest(model: ContentBaseModel) {
        if (presenter.isTrackingEnabled()) {
            val data = HashMap<String, Any>()

            data["course_id"] = model.courseId
            model.courseName?.let { data["course_name"] = it }
            model.name?.let { data["test_name"] = it }
            data["screen_name"] = "overview_tab"

            Analytics.logEvent("attempt_test_click", data, requireContext())
        }

        // Native tests open the in-app instructions screen, and all others load in a web view.
        if (model.isTestNative == Constants.YesNoInvalid.YES.value) {
            startActivityForResult(
                Intent(context, InstructionsActivity::class.java)
                    .putExtra("PARAM_TEST_ID", model.testId)
                    .putExtra("PARAM_CMS_ACT", model.cmsAccessToken), 69
            )
        } else {
            // Testbook tests with no attempts remaining show the solution page when a solution URL
            // exists. Otherwise the test URL is used.
            val testUrl = if (model.typeOfTest == Constants.TestCategory.TESTBOOK.value &&
                    model.numberOfAttemptsRemaining == Constants.YesNoInvalid.NO.value &&
                    isNotEmpty(model.solutionUrl)
            ) model.solutionUrl
            else model.testUrl

            startActivityForResult(
                Intent(context, CMSWebviewActivity::class.java)
                    .putExtra("PARAM_CMS_URL", testUrl), 70
            )
        }
    }

    fun openLiveClass(upcomingApiLiveModel: UpcomingLiveModel){
        startActivityForResult(AgoraLiveClassesActivity.createIntent(
            requireContext(),
            Constants.ScopeLevel.MULTIPLE_COURSE.value.toString(),
            upcomingApiLiveModel.id.toString(),
            upcomingApiLiveModel.liveCard?.isAgora,
            null,
            true,
            false
        ).putExtra("PARAM_ENTITY_ID", courseId), 104)
    }

    companion object {
        /**
         * eventCourseShareEnabled is accepted but not stored in the arguments.
         */
        fun newInstance(courseId: Int, eventCourseShareEnabled: Boolean, courseName: String?): CourseOverviewFragment {
            val fragment = CourseOverviewFragment()
            val bundle = Bundle()
            bundle.putInt("PARAM_COURSE_ID", courseId)
            bundle.putString("PARAM_COURSE_NAME", courseName)
            fragment.arguments = bundle
            return fragment
        }
    }

    lateinit var bottomSheetAdapter: CoownerView
    var selectedState: GetOverviewModel.States? = null
    var offlineManager: OfflineManager? = null

    override fun onCouponsLoaded(newData: CourseCouponsModel?) {
        newData?.data?.let {

            hasCouponData = true

            val couponLabel = it.label
            val couponsList = it.couponsList

            // The label row is hidden when the text is null but is never made visible again here.
            // A later load with text keeps it hidden unless something else restores it.
            if (couponLabel?.text == null) {
                binding.couponLabelLayout.visibility = View.GONE
            }
            if (couponLabel != null) {
                courseName = couponLabel.text
                courseCode = couponLabel.redeemId
            } else {
                courseName = null
                courseCode = null
            }
            binding.tvCouponLabel.text = couponLabel?.text
            val linkText = couponLabel?.linkText ?: getString(R.string.apply_caps)
            // "#009AE0" is the fallback color when the server sends no link text color.
            ImageLoader.setTextColor(binding.tvCouponAction, couponLabel?.linkTextColor, "#009AE0")

            couponLabel?.secondaryText?.let {couponSecondaryText ->
                binding.tvSecondaryText.visibility = View.VISIBLE
                binding.tvHyperLink.visibility = View.VISIBLE
                binding.tvSecondaryText.text = couponSecondaryText
                ImageLoader.setTextColor(binding.tvSecondaryText, couponLabel.secondaryTextColor, "#009AE0")
                binding.tvHyperLink.text = couponLabel.hyperLink
                ImageLoader.setTextColor(binding.tvHyperLink, couponLabel.hyperLinkColor, "#009AE0")
            } ?: run {
                binding.tvSecondaryText.visibility = View.GONE
                binding.tvHyperLink.visibility = View.GONE
            }
            binding.tvCouponAction.text = linkText
            binding.tvSubmitButton.text = couponLabel?.submitButton?.text
            couponsList?.getOrNull(0)?.priceDetails?.let {
                binding.priceDetailsLayout.visibility = View.VISIBLE
                binding.defaultPriceLayout.visibility = View.GONE
                // All entries but the last are listed; the last one is the total
                val newList = arrayListOf<CouponPriceDetail>().apply {
                    // Only the first coupon's price details are shown. An empty list makes it.size
                    // - 1 equal -1, which repeat treats as zero iterations, but the it[it.size -
                    // 1] read below then throws.
                    repeat(it.size - 1) { index ->
                        add(it[index])
                    }
                }

                // The last entry is shown as the total row and is kept out of newList. With three
                // entries, the first two go to the adapter and the third fills tvTotalLabel and
                // tvTotalValue.
                val totalAmount = it[it.size - 1]
                binding.tvTotalLabel.text = totalAmount.label
                binding.tvTotalValue.text = totalAmount.value

                priceDetailAdapter?.updateList(newList)
            }

            binding.tvCouponAction.setOnClickListener { view ->
                onCouponActionClick(linkText, this, couponLabel, view)
            }

            // An installment purchase overrides the coupon submit button. The reported price and
            // button text come from installmentPaymentData instead of submitButton.
            if (isYes(overviewModel?.overViewCourseModel?.installments?.purchasedViaInstallment) && overviewModel?.overViewCourseModel?.installments?.installmentPaymentData !=null) {
                overviewModel?.overViewCourseModel?.installments?.installmentPaymentData?.purchaseAmount?.let { purchaseAmount ->
                    listener?.onPriceUpdated(purchaseAmount.toLong())
                }
                binding.tvSubmitButton.text = overviewModel?.overViewCourseModel?.installments?.installmentPaymentData?.purchaseText
            } else {
                couponLabel?.submitButton?.let { submitButton ->
                    listener?.onPriceUpdated(submitButton.value ?: 0L)
                    binding.tvSubmitButton.text = submitButton.text
                }
            }

            // couponStatus is 1 only when the label supplied both text and redeemId. Otherwise
            // both are reset to empty strings, so listeners never receive null from this path.
            if (courseCode != null && courseName != null) {
                couponStatus = 1
            } else {
                couponStatus = 0
                courseCode = ""
                courseName = ""
            }
            listener?.onRedeemIdUpdated(courseCode)
            listener?.onCouponStateUpdated(couponStatus, courseName)

        }

        // This block runs even when newData or its data is null, so a view is counted with
        // hasCouponData left at its previous value.
        if (presenter.isTrackingEnabled()) {
            listener?.onUserStateEvent("viewed_one_course",  hasCouponData)
            // The per-course view count is incremented before it is compared. The third and every
            // later load sends "viewed_course_repeatedly".
            analytics.setCourseViewCount(this.courseId, analytics.getCourseViewCount(this.courseId) + 1)
            if (analytics.getCourseViewCount(this.courseId) >= 3) {
                listener?.onUserStateEvent("viewed_course_repeatedly",  hasCouponData)
            }
        }
    }


    override fun onCouponsResult(isCouponApplied: Boolean, result: CourseCouponsModel?, validity: Int) {
        // Loading is cleared before the attach check, so the spinner stops even when the result is
        // dropped.
        this.presenter.setLoading(false)
        if (result != null && this.presenter.isViewAttached()) {
            if (isCouponApplied) {
                result.data?.label?.let {
                    if (it.text == null) {
                        binding.couponLabelLayout.visibility = View.GONE
                    } else {
                        ImageLoader.loadImage(binding.ivCouponIcon, it.image, R.drawable.ic_promo_code_tag)
                        binding.tvCouponLabel.text = it.text
                        binding.tvCouponAction.text = it.linkText
                        ImageLoader.setTextColor(binding.tvCouponAction, it.linkTextColor, "#da4d26")
                    }
                }
                result.data?.couponsList?.let { couponsList ->
                    when {
                        couponsList.size > 0 -> {
                            // A single entry with a null coupon hides the coupon list instead of
                            // showing an empty row.
                            if (couponsList.size == 1) {
                                if ((couponsList[0].coupon != null) && couponAdapter != null) {
                                    couponAdapter?.setCoupons(couponsList)
                                } else {
                                    binding.rvCoupons.visibility = View.GONE
                                }
                            } else {
                                couponAdapter?.setCoupons(couponsList)
                                if (isGreaterThan(couponsList.size, 0)) {
                                    binding.rvCoupons.scrollToPosition(0)
                                    couponAdapter?.selectCoupon(0)
                                }
                            }

                            // The price for the requested validity is taken from the first coupon,
                            // and it replaces the adapter's validity map with a single entry.
                            couponsList[0].priceDetails?.let { priceDetails ->
                                val multipleValidity = HashMap<Int, ArrayList<CouponPriceDetail>>()
                                multipleValidity[validity] = priceDetails
                                multipleValidityListAdapter.updateValidityPrices(multipleValidity)
                            }

                        }
                        else -> return
                    }
                }
            } else {
                // When no coupon is applied, the adapter gets the new list, possibly null, without
                // selection or price updates.
                couponAdapter?.updateCoupons(result.data?.couponsList)
            }
        }
    }

}
