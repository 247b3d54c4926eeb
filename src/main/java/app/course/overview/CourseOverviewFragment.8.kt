package app.course.overview

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.text.Annotation
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import base.BaseFragment
import co.classplus.app.data.model.base.NameId
import co.classplus.app.data.model.videostore.categories.CategoryResponseModel
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.data.model.videostore.course.CourseFooterModel
import co.classplus.app.data.model.videostore.overview.CouponPriceDetail
import co.classplus.app.data.model.videostore.overview.GetOverviewModel
import co.classplus.app.ui.common.offline.manager.OfflineManager
import co.jarvis.seth.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import content.ContentPresenter
import data.ApiService
import app.course.overview.FragmentCourseOverviewBinding
import extensions.hideGone
import extensions.isNo
import extensions.isNotEmpty
import extensions.isNotTrue
import extensions.isYes
import extensions.toVisibleOrGone
import live.UpcomingLiveAdapter
import upcoming.live.UpcomingLiveAdapter2
import utils.AppConstants.YesNoInvalid
import app.enums.CountFormatter
import app.enums.CurrencyFormatter
import utils.DateUtils2
import app.enums.ImageLoader
import app.enums.Logger
import javax.inject.Inject

class CourseOverviewFragment : BaseFragment(), CourseOverviewView, ContentPresenter.ContentPresenterCallback,
    CouponAdapter.LiveClassListener, AddressHelper.AddressListener, CoownerView.InstallmentListener,
    UpcomingLiveAdapter.UpcomingLiveListener, UpcomingLiveAdapter2.SheetLiveListener,
    MultipleValidityAdapter.OfflineListener {

    companion object {
        private const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        private const val PARAM_COURSE_NAME = "PARAM_COURSE_NAME"
        fun newInstance(courseId: Int, fromSearch: Boolean, courseName: String?): CourseOverviewFragment =
            CourseOverviewFragment()
                .apply {
                    arguments = Bundle().apply {
                        putInt(PARAM_COURSE_ID, courseId)
                        putString(PARAM_COURSE_NAME, courseName)
                    }
                }
    }

    private val extraParams = hashMapOf<String, String>()
    private lateinit var binding: FragmentCourseOverviewBinding
    private lateinit var disposables: bw.a_2
    private lateinit var eventSubject: ww.a_2<String>
    private var listener: CourseOverviewListener? = null
    private var bottomSheetDialog: com.google.android.material.bottomsheet.a_2? = null
    private var detailsBottomSheet: com.google.android.material.bottomsheet.a_2? = null
    private var optionsBottomSheet: com.google.android.material.bottomsheet.a_2? = null
    private var infoBottomSheet: com.google.android.material.bottomsheet.a_2? = null
    private var presenter: ContentPresenter? = null
    private var courseId = -1
    private var selectedId: Int? = null
    private var addressId: Int? = -1
    private var batchName: String? = null
    private var overviewModel: GetOverviewModel.OverViewModel? = null
    private var courseAdapter: CourseAdapter? = null
    private var isLoading: Boolean = false
    private lateinit var courseName: String
    private var courseCode: String? = null
    private var promotedValidityId = -1
    private var hasCouponData: Boolean = false
    private var contentModel: ContentBaseModel? = null
    private var pendingContent: ContentBaseModel? = null
    private var hasLiveClasses: Boolean? = null
    private var isInitialLoad = true
    private lateinit var multipleValidityListAdapter: MultipleValidityAdapter
    private lateinit var upcomingProgressBar: ProgressBar
    private lateinit var couponLayout: LinearLayout
    private var upcomingSheetRecyclerView: RecyclerView? = null
    private var upcomingBottomSheetLiveAdapter: UpcomingLiveAdapter2? = null
    private var isFirstLoad2: Boolean = false
    private var addressHelper: AddressHelper? = null
    private var sheetLayout: LinearLayout? = null
    private var sheetTitle: TextView? = null
    private var priceDetailAdapter: CouponAdapter2? = null
    private var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    private var couponAdapter: CouponAdapter? = null
    private var bottomSheetAdapter: CoownerView? = null
    private var upcomingLiveAdapter: UpcomingLiveAdapter? = null
    private var selectedState: GetOverviewModel.States? = null
    private var offlineManager: OfflineManager? = null

    @Inject
    lateinit var presenter2: CourseOverviewPresenter<CourseOverviewView>

    @Inject
    lateinit var analytics: ApiService

    private var isFirstLoad: Boolean = true

    @SuppressLint("SetTextI18n")
    override fun showOverview(
        overViewModel: GetOverviewModel.OverViewModel?,
        savedSelectedState: GetOverviewModel.States
    ) {

        val isOverview = overViewModel?.overViewCourseModel?.metadata?.isPhysicalDeliveryEnabled == 2
        binding.llCourseContent.visibility = toVisibleOrGone(isNotTrue(isOverview))
        binding.viewCourseContentDivider.visibility = toVisibleOrGone(isNotTrue(isOverview))

        binding.llCourseOverview.visibility = View.VISIBLE
        binding.layoutNoData.llNoData.visibility = View.GONE
        overviewModel = overViewModel
        if (isInitialLoad)
            trackCourseEvent("content_market_particular_course_clicked")
        isInitialLoad = false
        binding.shimmerLayout.e()
        binding.shimmerLayout.visibility = View.GONE
        overViewModel?.overViewCourseModel?.metadata?.also {
            listener?.showMetadata(it, overViewModel)
            binding.ivFeatured.visibility = if (it.isFeatured == YesNoInvalid.YES.value)
                View.VISIBLE
            else
                View.GONE
        }
        val analyticsData = hashMapOf<String, Any>()
        try {
            analyticsData["course_id"] = courseId
            analyticsData["course_name"] = overViewModel?.overViewCourseModel?.details?.name ?: ""
            // prices
            overViewModel?.overViewCourseModel?.priceDetails?.coursePrice?.also {
                analyticsData["course_price"] = it.toFloat()
            }
            analyticsData["final_amount"] =
                (overViewModel?.overViewCourseModel?.priceDetails?.totalPayableAmount ?: 0f).toFloat() / 100f
            overViewModel?.overViewCourseModel?.metadata?.maxDiscount?.also {
                analyticsData["max_discount"] = it
            }
            analyticsData["screen_name"] = "course"
            overViewModel?.overViewCourseModel?.metadata?.also {
                analyticsData["has_coupon"] = isYes(it.hasCoupon)
                analyticsData["has_viewed"] = isYes(it.hasViewed)
            }

            getPurchaseStatus()?.also {
                analyticsData["course_status"] = it
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }

        Analytics.logEvent("course_overview", analyticsData, requireContext())

        val showSignUp = overViewModel?.overViewCourseModel?.metadata?.showSignUp ?: -1
        bindLiveSection(overViewModel?.overViewCourseModel?.goLiveCard)
        if (binding.llLiveStreamNew.llLiveStreamNew.visibility != View.VISIBLE)
            bindCardSection(overViewModel?.overViewCourseModel?.liveCard)
        bindLiveCard(overViewModel?.overViewCourseModel?.zoomLiveCard)
        isLoading = overViewModel?.overViewCourseModel?.metadata?.isPurchased == YesNoInvalid.YES.value

        binding.layoutUpcomingLive.llUpcomingLive.visibility = toVisibleOrGone(
            overViewModel?.overViewCourseModel?.upcomingLiveClasses?.upcomingLiveClasses?.isNotEmpty() == true
        )

        overViewModel?.overViewCourseModel?.upcomingLiveClasses?.also {
            binding.layoutUpcomingLive.tvUpcomingTitle.text = it.text
            binding.layoutUpcomingLive.tvUpcomingSubtitle.text = it.subText
            it.upcomingLiveClasses?.also { classes ->
                binding.layoutUpcomingLive.tvUpcomingViewAll.visibility =
                    toVisibleOrGone(classes.size > 1 && it.isViewAllEnabled == YesNoInvalid.YES.value)
                upcomingLiveAdapter?.updateList(true, isLoading, classes)
            }
        }

        overViewModel?.overViewCourseModel?.coownerMeta?.also {
            binding.tvCoownerHeader.text = it.header
            binding.ivCoownerNew.visibility = toVisibleOrGone(it.isNew == true)
        }

        overViewModel?.overViewCourseModel?.coownerList?.also { data ->
            bottomSheetAdapter?.clear()
            bottomSheetAdapter?.also { adapter ->
                adapter.setOwners(requireContext(), data)
            }
        } ?: run {
            binding.llCoowners.visibility = View.GONE
            binding.viewCoownersDivider.visibility = View.GONE
        }

        val likes = overViewModel?.overViewCourseModel?.likes
        if (CountFormatter.isTextNotEmpty(likes?.icon)) {
            likes?.value?.also { value ->
                if (value.isNotEmpty() && value != "0") {
                    binding.ivLikes.visibility = View.VISIBLE
                    binding.tvLikes.visibility = View.VISIBLE

                    ImageLoader.loadImage(
                        binding.ivLikes,
                        likes.icon,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_like_placeholder)
                    )
                    binding.tvLikes.text = value
                } else {
                    binding.ivLikes.visibility = View.GONE
                    binding.tvLikes.visibility = View.GONE
                }
            }
        } else {
            binding.ivLikes.visibility = View.GONE
            binding.tvLikes.visibility = View.GONE
        }

        if (overViewModel?.overViewCourseModel?.label == null) {
            binding.llLabel.visibility = View.GONE
            binding.tvLabel.visibility = View.GONE
        }

        overViewModel?.overViewCourseModel?.label?.also {
            if (CountFormatter.isTextNotEmpty(it.text)) {
                binding.tvLabel.visibility = View.VISIBLE
                binding.tvLabel.text = it.text
                if (it.txtColor.isNotEmpty())
                    binding.tvLabel.setTextColor(Color.parseColor(it.txtColor))
                if (it.bgColor.isNotEmpty())
                    binding.tvLabel.setBackgroundColor(Color.parseColor(it.bgColor))
            } else {
                binding.tvLabel.visibility = View.GONE
            }
        }

        val samplingLabel = overViewModel?.overViewCourseModel?.samplingLabel
        if (samplingLabel != null && samplingLabel.text.isNotEmpty()) {
            binding.llSamplingLabel.visibility = View.VISIBLE
            binding.tvSamplingLabel.text = samplingLabel.text
            if (samplingLabel.txtColor.isNotEmpty())
                binding.tvSamplingLabel.setTextColor(Color.parseColor(samplingLabel.txtColor))
        } else {
            binding.llSamplingLabel.visibility = View.GONE
        }

        overViewModel?.overViewCourseModel?.importInfo?.also {
            if (it.text.isNotEmpty()) {
                binding.tvSamplingLabel.visibility = View.VISIBLE
                binding.tvImportInfo.text = it.text
            } else {
                binding.llImportInfo.visibility = View.GONE
            }
        }

        overViewModel?.overViewCourseModel?.categories?.also {
            val subCategories = StringBuilder()
            it.forEach { response: CategoryResponseModel.CategoryResponse ->
                subCategories.append(response.name + " ")
                response.subCat?.forEach { nameId: NameId ->
                    subCategories.append(nameId.name + " ")
                }
            }

            if (subCategories.isNotEmpty()) {
                binding.tvCategories.visibility = View.VISIBLE
                binding.tvCategories.text = subCategories
            } else {
                binding.tvCategories.visibility = View.GONE
            }
        }

        val cardData = overViewModel?.overViewCourseModel?.cardData
        if (cardData == null) {
            binding.llCourseFooter.visibility = View.GONE
        } else {
            if (cardData.size > 0) {
                val courseFooterData = ArrayList<CourseFooterModel>()
                cardData.forEach { footer ->
                    courseFooterData.add(footer)
                }
                courseAdapter?.updateItems(courseFooterData)
                binding.llCourseFooter.visibility = View.VISIBLE
            } else {
                binding.llCourseFooter.visibility = View.GONE
            }
        }

        overViewModel?.overViewCourseModel?.also {
            binding.llSelectState.visibility = toVisibleOrGone(!it.states.isNullOrEmpty())
        }
        selectedState = savedSelectedState
        if (!TextUtils.isEmpty(savedSelectedState.name)) binding.tvSelectState.text =
            String.format(getString(R.string.purchasing_in), selectedState?.name)

        val physicalShipment = overViewModel?.overViewCourseModel?.physicalShipment
        binding.layoutPhysicalShipment.llPhysicalShipment.visibility =
            toVisibleOrGone(isYes(physicalShipment?.isPhysicalDeliveryEnabled))
        binding.layoutPhysicalShipment.ivShipmentIcon.visibility =
            toVisibleOrGone(isNotEmpty(physicalShipment?.icon))
        physicalShipment?.also {
            if (isYes(it.isPhysicalDeliveryEnabled)) {
                if (isNotEmpty(it.icon))
                    ImageLoader.loadImage(
                        binding.layoutPhysicalShipment.ivShipmentIcon,
                        it.icon,
                        ContextCompat.getDrawable(requireContext(), R.drawable.course_placeholder)
                    )
                binding.layoutPhysicalShipment.tvShipmentText.text = it.text
                binding.layoutPhysicalShipment.tvTentativeDelivery.text =
                    "${getString(R.string.tentative_delivery)} ${it.tentativeDeliveryDays}"
                binding.tvSelectState.text = getString(R.string.select_address)
                binding.layoutPhysicalShipment.tvTentativeDelivery.visibility =
                    toVisibleOrGone(isNotEmpty(it.tentativeDeliveryDays))
            }

            binding.llSelectState.visibility =
                toVisibleOrGone(isYes(it.isPhysicalDeliveryEnabled) && getPresenter().isStudent())
        }

        addressId = null
        binding.layoutShipmentAddress.llShipmentAddress.visibility = View.GONE
        overViewModel?.overViewCourseModel?.userShipmentAddress?.also {
            if (getPresenter().isStudent()) {
                binding.layoutShipmentAddress.llShipmentAddress.visibility = View.VISIBLE
                binding.llSelectState.visibility = View.GONE
                binding.layoutShipmentAddress.tvShipmentPhone.text = it.phoneNumber
                binding.layoutShipmentAddress.tvShipmentAddress.text = it.address
                addressId = it.deliveryAddressId
                binding.layoutShipmentAddress.tvChangeAddress.visibility = toVisibleOrGone(!isLoading)
            }
        }

        if (overViewModel?.overViewCourseModel?.installments?.stateOfPurchase != null ||
            isYes(getPresenter().getOrganizationDetails()?.isInternational)
        ) binding.llSelectState.visibility = View.GONE

        overViewModel?.overViewCourseModel?.installments?.installmentEmblem?.also { emblem ->
            binding.layoutInstallmentEmblem.llInstallment.visibility = toVisibleOrGone(getPresenter().isStudent())
            if (getPresenter().isStudent()) {
                binding.layoutInstallmentEmblem.ivInstallmentIcon.visibility = toVisibleOrGone(isNotEmpty(emblem.icon))
                if (isNotEmpty(emblem.icon))
                    ImageLoader.loadImage(
                        binding.layoutInstallmentEmblem.ivInstallmentIcon,
                        emblem.icon,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_payment_installments_icon)
                    )
                binding.layoutInstallmentEmblem.tvInstallmentHeading.text = emblem.heading
                binding.layoutInstallmentEmblem.tvInstallmentText.text = emblem.text
                binding.layoutInstallmentEmblem.ivInstallmentArrow.visibility = toVisibleOrGone(isNotEmpty(emblem.icon))
                if (isNotEmpty(emblem.arrowIcon))
                    ImageLoader.loadImage(
                        binding.layoutInstallmentEmblem.ivInstallmentArrow,
                        emblem.arrowIcon,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_chevron_right_black)
                    )
                binding.layoutInstallmentEmblem.llInstallment.setOnClickListener { view ->
                    onInstallmentEmblemClick(
                        analyticsData,
                        this,
                        emblem,
                        view
                    )
                }
            }
        } ?: run {
            binding.layoutInstallmentEmblem.llInstallment.visibility = View.GONE
        }

        overViewModel?.overViewCourseModel?.certificateDetail?.also { certificate ->
            binding.viewCertificate.visibility = View.VISIBLE
            binding.llCertificate.llCertificate.visibility = View.VISIBLE
            binding.llCertificate.ivCertificateIcon.visibility = toVisibleOrGone(isNotEmpty(certificate.icon))
            if (isNotEmpty(certificate.icon))
                ImageLoader.loadImage(
                    binding.llCertificate.ivCertificateIcon,
                    certificate.icon,
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_certificate_available)
                )
            binding.llCertificate.tvCertificateTitle.text = certificate.text
            binding.llCertificate.tvCertificateSubtitle.text = certificate.subText

            binding.llCertificate.ivCertificateNext.visibility = toVisibleOrGone(isNotEmpty(certificate.nextIcon))
            if (isNotEmpty(certificate.nextIcon))
                ImageLoader.loadImage(
                    binding.llCertificate.ivCertificateNext,
                    certificate.nextIcon,
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_chevron_right_black)
                )
            binding.llCertificate.llCertificate.setOnClickListener { view ->
                onCertificateClick(
                    certificate,
                    this,
                    view
                )
            }
        } ?: kotlin.run {
            binding.viewCertificate.hideGone()
            binding.llCertificate.llCertificate.hideGone()
        }

        overViewModel?.overViewCourseModel?.installments?.installmentData?.also { data ->
            binding.viewInstallmentsDivider.visibility = toVisibleOrGone(getPresenter().isStudent())
            binding.layoutInstallments.llInstallment.visibility = toVisibleOrGone(getPresenter().isStudent())
            if (getPresenter().isStudent()) {
                binding.layoutInstallments.ivInstallmentIcon.visibility = toVisibleOrGone(isNotEmpty(data.icon))
                if (isNotEmpty(data.icon))
                    ImageLoader.loadImage(
                        binding.layoutInstallments.ivInstallmentIcon,
                        data.icon,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_payment_installments_icon)
                    )
                binding.layoutInstallments.tvInstallmentHeading.text = data.heading
                binding.layoutInstallments.tvInstallmentText.text = data.text
                binding.layoutInstallments.ivInstallmentArrow.visibility = toVisibleOrGone(isNotEmpty(data.icon))
                if (isNotEmpty(data.arrowIcon))
                    ImageLoader.loadImage(
                        binding.layoutInstallments.ivInstallmentArrow,
                        data.arrowIcon,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_chevron_right_black)
                    )
                binding.layoutInstallments.llInstallment.setOnClickListener { view ->
                    onInstallmentsClick(analyticsData, this, data, view)
                }
            }
        } ?: kotlin.run {
            binding.viewInstallmentsDivider.visibility = View.GONE
            binding.layoutInstallments.llInstallment.visibility = View.GONE
        }

        overViewModel?.overViewCourseModel?.installments?.installmentData?.also { data ->
            binding.viewTutorInstallmentsDivider.visibility = toVisibleOrGone(getPresenter().isTutor())
            binding.layoutTutorInstallments.llInstallment.visibility = toVisibleOrGone(getPresenter().isTutor())
            if (getPresenter().isTutor()) {
                binding.layoutTutorInstallments.ivInstallmentIcon.visibility = toVisibleOrGone(isNotEmpty(data.icon))
                if (isNotEmpty(data.icon))
                    ImageLoader.loadImage(
                        binding.layoutTutorInstallments.ivInstallmentIcon,
                        data.icon,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_payment_installments_icon)
                    )
                binding.layoutTutorInstallments.tvInstallmentHeading.text = data.heading
                binding.layoutTutorInstallments.tvInstallmentText.text = data.text
                binding.layoutTutorInstallments.ivInstallmentArrow.visibility = toVisibleOrGone(isNotEmpty(data.icon))
                if (isNotEmpty(data.arrowIcon))
                    ImageLoader.loadImage(
                        binding.layoutTutorInstallments.ivInstallmentArrow,
                        data.arrowIcon,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_chevron_right_black)
                    )
                binding.layoutTutorInstallments.llInstallment.setOnClickListener { view ->
                    onInstallmentsDataClick(data, this, view)
                }
            }
        } ?: kotlin.run {
            binding.viewTutorInstallmentsDivider.visibility = View.GONE
            binding.layoutTutorInstallments.llInstallment.visibility = View.GONE
        }

        if (overViewModel?.overViewCourseModel?.details?.isAvailableOnWeb == 1) {
            binding.tvAvailableOnWeb.visibility = View.VISIBLE
        }
        ImageLoader.loadThumbnail(
            binding.ivCourseThumbnail,
            overViewModel?.overViewCourseModel?.details?.thumbnail,
            R.drawable.course_placeholder
        )
        if (!TextUtils.isEmpty(overViewModel?.overViewCourseModel?.details?.thumbnail))
            binding.layoutCourseThumbnail.foreground = null
        else binding.tvThumbnailName.text = overViewModel?.overViewCourseModel?.details?.name
        binding.tvCourseName.text = overViewModel?.overViewCourseModel?.details?.name
        listener?.setCourseName(overViewModel?.overViewCourseModel?.details?.name)
        if (TextUtils.isEmpty(overViewModel?.overViewCourseModel?.details?.shareUrl)) {
            binding.ivShare.visibility = View.GONE
            binding.llShareCourse.visibility = View.GONE
        } else {
            batchName = overViewModel?.overViewCourseModel?.details?.shareUrl
            binding.ivShare.visibility = View.VISIBLE
            binding.ivShare.setOnClickListener { onShareClick(overViewModel, this, it) }
            binding.tvShareOptions.setOnClickListener { onOpenBottomSheet(this, it) }
            binding.llShareCourse.setOnClickListener { shareCourse(this, overViewModel, it) }
        }

        if (TextUtils.isEmpty(overViewModel?.overViewCourseModel?.details?.shareStatus)) {
            binding.tvShareStatus.visibility = View.GONE
        } else {
            binding.tvShareStatus.visibility = View.VISIBLE
            binding.tvShareStatus.text = overViewModel?.overViewCourseModel?.details?.shareStatus
        }

        val purchasedViaInstallment = overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment
        if (overViewModel?.overViewCourseModel?.details?.courseExpiresAt.isNullOrEmpty() || isYes(purchasedViaInstallment)) {
            if (!isYes(purchasedViaInstallment)) {
                binding.llDuration.visibility = View.VISIBLE
                binding.tvDurationLabel.visibility = View.VISIBLE
                binding.tvDurationValue.visibility = View.VISIBLE
                binding.tvDurationLabel.text = getString(R.string.duration)
                binding.tvDurationValue.text = overViewModel?.overViewCourseModel?.details?.duration
            }
        } else {
            if (!isYes(purchasedViaInstallment)) {
                binding.llDuration.visibility = View.VISIBLE
                binding.tvDurationLabel.visibility = View.VISIBLE
                binding.tvDurationValue.visibility = View.VISIBLE
                binding.tvDurationLabel.text = getString(R.string.expires_at)
                binding.tvDurationValue.text =
                    DateUtils2.formatDate(
                        overViewModel?.overViewCourseModel?.details?.courseExpiresAt,
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                        DateUtils2.zone
                    )
            }
        }

        binding.tvDescription.text = overViewModel?.overViewCourseModel?.details?.description
        if (TextUtils.isEmpty(overViewModel?.overViewCourseModel?.details?.description)) {
            binding.tvDescription.visibility = View.GONE
            binding.tvReadMore.visibility = View.GONE
        } else {
            binding.tvDescription.visibility = View.VISIBLE
            val trimLength = binding.tvDescription.trimLength
            if (trimLength < binding.tvDescription.originalLength) {
                binding.tvReadMore.visibility = View.VISIBLE
            } else {
                binding.tvReadMore.visibility = View.GONE
            }
            if (binding.tvDescription.f()) {
                binding.tvReadMore.text = getString(R.string.read_more)
            } else {
                binding.tvReadMore.text = getString(R.string.read_less)
            }
            binding.tvReadMore.setOnClickListener { toggleDescription(showSignUp, this, it) }
        }
        binding.llCourseContent.setOnClickListener { onContentNavigate(showSignUp, this, it) }

        if (isYes(showSignUp)) {
            binding.tvCourseContentsTitle.text = getString(R.string.sign_up_to_see_course_contents)
            binding.tvCourseContentsSubtitle.visibility = View.GONE
        }
        binding.llViewAllContent.setOnClickListener { onAllContentClick(showSignUp, this, analyticsData, it) }

        val videos = overViewModel?.overViewCourseModel?.resources?.videos
        val files = overViewModel?.overViewCourseModel?.resources?.files
        val tests = overViewModel?.overViewCourseModel?.resources?.tests
        if (videos != null && files != null && tests != null) {
            if ((videos == 0 && files == 0 && tests == 0) || (videos > 0 && files > 0 && tests > 0)) {
                binding.llVideos.visibility = View.VISIBLE
                binding.llFiles.visibility = View.VISIBLE
                binding.llTests.visibility = View.VISIBLE
            } else {
                if (videos == 0) {
                    binding.llVideos.visibility = View.GONE
                }
                if (files == 0) {
                    binding.llFiles.visibility = View.GONE
                }
                if (tests == 0) {
                    binding.llTests.visibility = View.GONE
                }
            }
        }

        binding.tvVideos.text = requireContext().resources.getQuantityString(
            R.plurals.x_videos_no,
            videos ?: 1,
            videos
        )
        binding.tvFiles.text = requireContext().resources.getQuantityString(
            R.plurals.x_files_no,
            files ?: 1,
            files
        )
        binding.tvTests.text = requireContext().resources.getQuantityString(
            R.plurals.x_test_no,
            tests ?: 1,
            tests
        )

        val videoRestrictionModel = overViewModel?.overViewCourseModel?.videoRestrictionModel
        val samplingData = overViewModel?.overViewCourseModel?.samplingData
        val isEnabled = ((isYes(videoRestrictionModel?.isWebVideoAllowed) ||
                isYes(videoRestrictionModel?.isVideoRestricted)) &&
                !videoRestrictionModel?.restrictionTexts.isNullOrEmpty()) ||
                (isYes(samplingData?.isEnabled) &&
                        isYes(samplingData?.showHint) &&
                        !samplingData?.hintText.isNullOrEmpty())
        binding.ivRestrictionInfo.visibility = toVisibleOrGone(isEnabled)
        binding.ivRestrictionInfo.setOnClickListener {
            onRestrictionInfoClick(
                isEnabled,
                samplingData,
                this,
                videoRestrictionModel,
                it
            )
        }

        val videoDisclaimerModel = overViewModel?.overViewCourseModel?.videoDisclaimerModel
        val isVisible = videoDisclaimerModel != null && getPresenter().isStudent()
        binding.llVideoDisclaimer.visibility = toVisibleOrGone(isVisible)
        binding.llVideoDisclaimer.setOnClickListener { onDisclaimerClick(isVisible, videoDisclaimerModel, this, it) }

        if (overViewModel?.overViewCourseModel?.createdBy == null) {
            binding.llCreatedBy.visibility = View.GONE
            binding.viewCreatedByDivider.visibility = View.GONE
        } else {
            binding.llCreatedBy.visibility = View.VISIBLE
            binding.viewCreatedByDivider.visibility = View.VISIBLE
            binding.tvCreatorName.text = overViewModel.overViewCourseModel?.createdBy?.name
            binding.tvCreatorInstitute.text = overViewModel.overViewCourseModel?.createdBy?.institute
            binding.tvCreatorPhone.text = overViewModel.overViewCourseModel?.createdBy?.phoneNumber
            binding.tvCreatorPhone.setOnClickListener { onCallCreatorClick(this, overViewModel, it) }
            val sharedPermissions = overViewModel.overViewCourseModel?.createdBy?.sharedPermissions
            if (sharedPermissions == null || sharedPermissions.size < 1) {
                binding.tvPermissions.visibility = View.GONE
            } else {
                binding.tvPermissions.visibility = View.VISIBLE
                overViewModel.overViewCourseModel?.metadata?.also {
                    if (it.canEditPermissions == 1)
                        binding.tvPermissions.text = getString(R.string.edit_permissions)
                    else
                        binding.tvPermissions.text = getString(R.string.view_permissions)
                }
                binding.tvPermissions.setOnClickListener { onEditPermissionsClick(overViewModel, this, it) }
            }
        }

        overViewModel?.overViewCourseModel?.priceDetails?.also { priceDetails ->
            if (priceDetails.isPreview == YesNoInvalid.NO.value ||
                priceDetails.resalePricing == null ||
                priceDetails.isPriceDetails == null
            ) {
                val isPreviewDisabled = priceDetails.isPreview == YesNoInvalid.NO.value
                binding.llPriceDetails.visibility = View.VISIBLE
                binding.llResalePricing.visibility = View.GONE
                val coursePrice = priceDetails.coursePrice
                val discount = priceDetails.discount
                val handlingCharges = priceDetails.handlingCharges
                binding.tvCoursePrice.text = CurrencyFormatter.create().format(coursePrice.toString())
                if (discount != null && discount > 0f) {
                    binding.tvDiscount.text =
                        String.format("-%s", CurrencyFormatter.create().format(discount.toString()))
                } else {
                    binding.llDiscount.visibility = View.GONE
                }

                // handling charges row is only toggled when preview is disabled
                if (isPreviewDisabled) {
                    if (handlingCharges != null && handlingCharges > 0f) {
                        binding.llHandlingCharges.visibility = View.VISIBLE
                    } else {
                        binding.llHandlingCharges.visibility = View.GONE
                    }
                }

                binding.tvHandlingCharges.text = CurrencyFormatter.create().format(handlingCharges.toString())
                if (getPresenter().isStudent()) {
                    val amount = priceDetails.totalPayableAmount / 100f
                    binding.tvTotalAmount.text =
                        String.format("%s", CurrencyFormatter.create().formatAmount(amount.toString(), 2))
                } else {
                    val amount = priceDetails.totalAmount
                    if (amount == -1L) {
                        binding.llTotalAmount.visibility = View.GONE
                    } else {
                        binding.tvTotalAmount.text = String.format(
                            "%s",
                            CurrencyFormatter.create().formatAmount((amount / 100f).toString(), 2)
                        )
                    }
                }

                if (TextUtils.isEmpty(overViewModel?.overViewCourseModel?.details?.tncUrl)) {
                    binding.tvTermsConditions.visibility = View.GONE
                } else {
                    binding.tvTermsConditions.visibility = View.VISIBLE
                    try {
                        val myStringResource = getText(R.string.video_store_t_c)
                        val spanned = myStringResource as SpannedString
                        val spannableString = SpannableStringBuilder(spanned)
                        val allSpans = spanned.getSpans(0, spanned.length, Annotation::class.java)
                        allSpans?.forEach { span ->
                            if (span.key == "click") {
                                val clickableSpan = object : ClickableSpan() {
                                    override fun onClick(widget: View) {
                                        Logger.openUrl(
                                            requireContext(),
                                            overViewModel?.overViewCourseModel?.details?.tncUrl
                                        )
                                    }

                                    override fun updateDrawState(ds: TextPaint) {
                                        super.updateDrawState(ds)
                                        ds.isUnderlineText = true
                                        ds.color = ContextCompat.getColor(requireContext(), R.color.link)
                                    }
                                }
                                spannableString.setSpan(
                                    clickableSpan,
                                    spanned.getSpanStart(span),
                                    spanned.getSpanEnd(span),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        }
                        binding.tvTermsConditions.text = spannableString
                        binding.tvTermsConditions.movementMethod = LinkMovementMethod.getInstance()
                        binding.tvTermsConditions.highlightColor = Color.TRANSPARENT
                    } catch (e: Exception) {
                        Logger.logError(e)
                    }
                }

                if (priceDetails.priceBreakup != null) {
                    binding.tvPricingBreakup.visibility = View.VISIBLE
                    binding.tvPricingBreakup.text = getString(R.string.pricing_breakup)
                    showPricingBreakup(priceDetails.priceBreakup!!)
                    if (isPreviewDisabled)
                        binding.tvPricingBreakup.setOnClickListener { onPricingBreakupClick(overViewModel, this, it) }
                    else
                        binding.tvPricingBreakup.setOnClickListener { onPriceInfoClick(this, it) }
                } else if (priceDetails.resalePricing != null) {
                    binding.tvPricingBreakup.visibility = View.VISIBLE
                    binding.tvPricingBreakup.text = getString(R.string.resale_pricing)
                    showResalePricing(priceDetails.resalePricing!!)
                    if (isPreviewDisabled)
                        binding.tvPricingBreakup.setOnClickListener { onResalePricingClick(this, it) }
                    else
                        binding.tvPricingBreakup.setOnClickListener { onValidityInfoClick(this, it) }
                } else {
                    binding.tvPricingBreakup.visibility = View.GONE
                }

            } else {
                binding.llResalePricing.visibility = View.VISIBLE
                binding.llPriceDetails.visibility = View.GONE

                if (overViewModel?.overViewCourseModel?.metadata?.isPriceEditable == 1) {
                    binding.tvResalePriceLabel.text = getString(R.string.min_course_price_you_can_sell)
                } else {
                    binding.tvResalePriceLabel.text = getString(R.string.course_price_for_your_students)
                }

                binding.tvResellerMinPrice.text =
                    CurrencyFormatter.create()
                        .format(priceDetails.resalePricing?.resellerMinimumPrice.toString())
                binding.tvResellerShare.text = String.format("%s%%", priceDetails.resalePricing?.resellerShare)
                if (!TextUtils.isEmpty(priceDetails.resalePricing?.description)) {
                    binding.llResaleDescription.visibility = View.VISIBLE
                    binding.tvResaleDescription.text = priceDetails.resalePricing?.description
                } else {
                    binding.llResaleDescription.visibility = View.GONE
                }

                if (!TextUtils.isEmpty(priceDetails.tncUrl)) {
                    try {
                        val myStringResource = getText(R.string.t_c_generic_text)
                        val spanned = myStringResource as SpannedString
                        val spannableString = SpannableStringBuilder(spanned)
                        val allSpans = spanned.getSpans(0, spanned.length, Annotation::class.java)
                        allSpans?.forEach { span ->
                            if (span.key == "click") {
                                val clickableSpan = object : ClickableSpan() {
                                    override fun onClick(widget: View) {
                                        Logger.openUrl(
                                            requireContext(),
                                            overViewModel?.overViewCourseModel?.priceDetails?.tncUrl
                                        )
                                    }

                                    override fun updateDrawState(ds: TextPaint) {
                                        super.updateDrawState(ds)
                                        ds.isUnderlineText = true
                                        ds.color = ContextCompat.getColor(requireContext(), R.color.link)
                                    }
                                }
                                spannableString.setSpan(
                                    clickableSpan,
                                    spanned.getSpanStart(span),
                                    spanned.getSpanEnd(span),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        }
                        binding.cbTermsConditions.isChecked = true
                        binding.cbTermsConditions.text = spannableString
                        binding.cbTermsConditions.movementMethod = LinkMovementMethod.getInstance()
                        binding.cbTermsConditions.highlightColor = Color.TRANSPARENT
                    } catch (e: Exception) {
                        Logger.logError(e)
                    }
                }

                if (priceDetails.isPriceDetails == YesNoInvalid.YES.value) {
                    binding.llResalePriceBreakup.visibility = View.VISIBLE
                    val coursePrice = priceDetails.coursePrice
                    val discount = priceDetails.discount
                    if (coursePrice != null && discount != null) {
                        binding.tvResaleCoursePrice.text = CurrencyFormatter.create().format(coursePrice.toString())
                        if (discount > 0f) {
                            binding.tvResaleDiscount.text = CurrencyFormatter.create().format(discount.toString())
                        } else {
                            binding.llResaleDiscount.visibility = View.GONE
                        }
                    } else {
                        binding.llResalePriceBreakup.visibility = View.GONE
                    }
                } else {
                    binding.llResalePriceBreakup.visibility = View.GONE
                }
            }
        } ?: run {
            binding.llPriceDetails.visibility = View.GONE
            binding.llResalePricing.visibility = View.GONE
        }

        promotedValidityId = -1
        overViewModel?.overViewCourseModel?.multipleValidity?.also {
            binding.llValidity.visibility = View.GONE
            multipleValidityListAdapter.setValidities(it)
            it.forEachIndexed { index, multipleValidityModel ->
                if (isYes(multipleValidityModel.isPromoted)) {
                    promotedValidityId = multipleValidityModel.id
                    multipleValidityListAdapter.highlightPosition(index)
                }
            }
        }

        if (overViewModel?.overViewCourseModel?.paymentSummary == null) {
            binding.llPaymentSummary.visibility = View.GONE
            val data = ArrayList<CouponPriceDetail>()
            binding.rvCouponPriceDetails.layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            priceDetailAdapter = CouponAdapter2(data)
            binding.rvCouponPriceDetails.adapter = priceDetailAdapter
            if (isYes(showSignUp)) {
                showGuestPriceDetails()
            }
            showCouponSheets()
        } else {
            binding.llPaymentSummary.visibility = View.VISIBLE
            binding.tvPaidAmount.text = CurrencyFormatter.create()
                .format(overViewModel.overViewCourseModel?.paymentSummary?.amount)
            val receiptDate = overViewModel.overViewCourseModel?.paymentSummary?.receiptDate
            if (!TextUtils.isEmpty(receiptDate)) {
                binding.tvReceiptDate.text =
                    DateUtils2.formatDate(
                        receiptDate,
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                        DateUtils2.zone
                    )
            }
            binding.llViewReceipt.setOnClickListener { onReceiptClick(this, overViewModel, it) }
        }

        if (isYes(overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment) &&
            overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary != null
        ) {
            binding.llCouponDetails.visibility = View.GONE
            binding.llPriceDetails.visibility = View.GONE
            binding.llResalePricing.visibility = View.GONE
            binding.llPaymentSummary.visibility = View.VISIBLE
            binding.layoutPaidInstallments.llPaidInstallments.visibility = View.VISIBLE
            overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.info?.also { infoList ->
                if (infoList.size >= 1) {
                    binding.layoutPaidInstallments.llInfoFirst.visibility = View.VISIBLE
                    binding.layoutPaidInstallments.tvInfoFirstKey.text = infoList[0].key
                    binding.layoutPaidInstallments.tvInfoFirstValue.text = infoList[0].value?.text
                    ImageLoader.setTextColorOrDefault(
                        binding.layoutPaidInstallments.tvInfoFirstValue,
                        infoList[0].value?.color,
                        "#009AE0"
                    )
                } else {
                    binding.layoutPaidInstallments.llInfoFirst.visibility = View.GONE
                }

                if (infoList.size >= 2) {
                    binding.layoutPaidInstallments.llInfoSecond.visibility = View.VISIBLE
                    binding.layoutPaidInstallments.tvInfoSecondKey.text = infoList[1].key
                    binding.layoutPaidInstallments.tvInfoSecondValue.text = infoList[1].value?.text
                    ImageLoader.setTextColorOrDefault(
                        binding.layoutPaidInstallments.tvInfoSecondValue,
                        infoList[1].value?.color,
                        "#009AE0"
                    )
                } else {
                    binding.layoutPaidInstallments.llInfoSecond.visibility = View.GONE
                }

                if (infoList.size >= 3) {
                    binding.layoutPaidInstallments.llInfoThird.visibility = View.VISIBLE
                    binding.layoutPaidInstallments.tvInfoThirdKey.text = infoList[2].key
                    binding.layoutPaidInstallments.tvInfoThirdValue.text = infoList[2].value?.text
                    ImageLoader.setTextColorOrDefault(
                        binding.layoutPaidInstallments.tvInfoThirdValue,
                        infoList[2].value?.color,
                        "#009AE0"
                    )
                } else {
                    binding.layoutPaidInstallments.llInfoThird.visibility = View.GONE
                }
            }

            if (isNotEmpty(overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.buttonModel?.text)) {
                binding.layoutPaidInstallments.llPayInstallment.visibility = View.VISIBLE
                binding.layoutPaidInstallments.tvPayInstallment.text =
                    overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.buttonModel?.text
                binding.layoutPaidInstallments.llPayInstallment.setOnClickListener {
                    onPaidInstallmentClick(overViewModel, this, it)
                }
            } else {
                binding.layoutPaidInstallments.llPayInstallment.visibility = View.GONE
            }
        }

        if (TextUtils.isEmpty(overViewModel?.overViewCourseModel?.alert)) {
            binding.llAlert.visibility = View.GONE
        } else {
            binding.llAlert.visibility = View.VISIBLE
            binding.tvAlert.text = overViewModel?.overViewCourseModel?.alert
        }

        overViewModel?.overViewCourseModel?.chatUser?.also { chatUser ->
            binding.llChat.visibility = View.VISIBLE
            binding.llChat.setOnClickListener { view2 -> onChatClick(showSignUp, this, chatUser, view2) }
        } ?: run {
            binding.llChat.visibility = View.GONE
        }

        overViewModel?.overViewCourseModel?.freeContent?.also { freeContent ->
            if (freeContent.size > 0) {
                val contentList = ArrayList<Any>()
                val isMaxLimit = (freeContent.size > 3)
                if (isMaxLimit)
                    for (index in 0 until 3) {
                        contentList.add(freeContent[index])
                    }
                else
                    contentList.addAll(freeContent)

                presenter = ContentPresenter(
                    contentList,
                    this,
                    overViewModel?.overViewCourseModel?.metadata?.isPurchased == YesNoInvalid.YES.value,
                    getPresenter().isTutor(),
                    overViewModel?.overViewCourseModel?.metadata?.id ?: 0
                ).also {
                    it.attachOfflineManager(offlineManager)
                }
                binding.rvFreeContent.layoutManager = LinearLayoutManager(requireContext())
                binding.rvFreeContent.adapter = presenter
                binding.tvViewAllFreeContent.visibility = View.VISIBLE
                binding.tvViewAllFreeContent.setOnClickListener { view ->
                    onToggleFreeContent(this, isMaxLimit, analyticsData, view)
                }
            }
        }

        if (getPresenter().isTutor()) {
            binding.tvPayLabel.text = getString(R.string.student_pay)
            if (overViewModel?.overViewCourseModel?.metadata?.isResellerUpdated == 0) {
                binding.llBuyNow.visibility = View.VISIBLE
                binding.llTutorActions.visibility = View.GONE
                binding.tvBuyNow.text = getString(R.string.set_selling_price)
                binding.tvBuyNow.setOnClickListener { onRefreshClick(this, it) }
            } else if (overViewModel?.overViewCourseModel?.metadata?.isPublished == 0) {
                binding.llBuyNow.visibility = View.VISIBLE
                binding.llTutorActions.visibility = View.GONE
                binding.tvBuyNow.text = getString(R.string.publish_course)
                binding.tvBuyNow.setOnClickListener { onPublishClick(overViewModel, this, it) }
            } else if (overViewModel?.overViewCourseModel?.priceDetails?.isPreview == YesNoInvalid.YES.value) {
                binding.llBuyNow.visibility = View.VISIBLE
                binding.llTutorActions.visibility = View.GONE
                binding.tvBuyNow.text = getString(R.string.add_to_my_course)
                binding.tvBuyNow.setOnClickListener { onEnrollClick(this, it) }
            } else {
                binding.llBuyNow.visibility = View.GONE
                binding.llTutorActions.visibility = View.VISIBLE
            }
            binding.llStudentActions.visibility = View.GONE
            binding.llRecommend.setOnClickListener { onRecommendClick(this, overViewModel, it) }
        } else {
            binding.tvPayLabel.text = getString(R.string.you_pay)
            binding.llTutorActions.visibility = View.GONE
            binding.llStudentActions.visibility = View.VISIBLE
            binding.llShareWithStudents.setOnClickListener { onShareClick2(overViewModel, this, it) }
            overViewModel?.overViewCourseModel?.metadata?.also { metadata ->
                if (metadata.isLiked != -1) {
                    if (metadata.isLiked == 1) {
                        binding.tvLike.text = getString(R.string.unlike_course)
                        binding.tvLike.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecondaryText))
                        binding.llLike.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r5)
                    } else {
                        binding.tvLike.text = getString(R.string.like_course)
                        binding.tvLike.setTextColor(ContextCompat.getColor(requireContext(), R.color.green_wp))
                        binding.llLike.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_green_r5)
                    }
                    binding.llLike.setOnClickListener { view ->
                        onLikeClick(showSignUp, this, metadata, overViewModel, view)
                    }
                }
            }

            if (!isYes(overViewModel?.overViewCourseModel?.priceDetails?.isPreview) &&
                !isNo(overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment)
            ) {
                val installmentPaymentData = overViewModel?.overViewCourseModel?.installments?.installmentPaymentData
                if (isYes(overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment) &&
                    installmentPaymentData != null
                ) {
                    binding.llBuyNow.visibility = View.VISIBLE
                    binding.tvBuyNow.text = installmentPaymentData.purchaseText
                    installmentPaymentData.purchaseAmount?.also { amount ->
                        listener?.setPurchaseAmount(amount)
                    }
                    binding.tvBuyNow.setOnClickListener { onCheckoutClick(this, showSignUp, it) }
                } else {
                    binding.llBuyNow.visibility = View.GONE
                }
            } else {
                overViewModel?.overViewCourseModel?.priceDetails?.also { priceDetails ->
                    val totalPayableAmount = priceDetails.totalPayableAmount
                    if (totalPayableAmount > 0) {
                        binding.llBuyNow.visibility = View.VISIBLE
                        listener?.setPurchaseAmount(totalPayableAmount)
                        listener?.setRecommended(
                            (overViewModel?.overViewCourseModel?.metadata?.isRecommendedCourseAvailable
                                ?: 0) == YesNoInvalid.YES.value
                        )
                        overViewModel?.overViewCourseModel?.endSessionCard?.also {
                            showTrialPurchaseSheet(it, showSignUp)
                        }
                        binding.tvBuyNow.setOnClickListener { view ->
                            onBuyNowClick(overViewModel, this, showSignUp, view)
                        }
                    }
                }
            }
        }
        overViewModel?.overViewCourseModel?.installments?.stateOfPurchase?.also { listener?.setPurchaseState(it) }

        val bundles = overViewModel?.overViewCourseModel?.metadata?.bundleData?.bundles
        binding.layoutBundles.llBundles.visibility = toVisibleOrGone(bundles?.isNotEmpty())
        bundles?.also { bundleModel ->
            with(binding.layoutBundles.rvBundles) {
                layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                adapter = BundleAdapter(bundleModel)
            }
        }
    }
}
