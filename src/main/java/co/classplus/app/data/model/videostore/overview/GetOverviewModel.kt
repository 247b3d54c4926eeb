/*
 * These nested holders describe one course's overview. The answer's data holds OverViewModel,
 * which holds OverViewCourseModel, and each of its fields carries one section: metadata, prices,
 * live cards, instalments, restrictions or the end-session card. Almost every field is nullable
 * with a null default, so any section can be absent and a reader checks each step, as in
 * data?.overViewCourseModel?.priceDetails?.totalAmount. Inside this class, short names such as
 * Label and Emblem resolve to these nested classes, not to same-named classes elsewhere.
 */
package co.classplus.app.data.model.videostore.overview

import co.classplus.app.data.model.base.BaseResponseModel
import co.classplus.app.data.model.base.UserBaseModel
import co.classplus.app.data.model.batch.overview.BatchDetailsModel
import co.classplus.app.data.model.common.deeplink.DeeplinkModel
import co.classplus.app.data.model.videostore.categories.CategoryResponseModel
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.data.model.videostore.course.CourseFooterModel
import co.classplus.app.data.model.videostore.overview.live.UpcomingLiveModel

/** A store course's overview as the server answers it: what the course overview tab shows. */
class GetOverviewModel(val data: OverViewModel? = null) : BaseResponseModel() {

    class OverViewModel(val overViewCourseModel: OverViewCourseModel? = null)

    /**
     * The three live card fields share BatchDetailsModel.LiveCard, so which card a screen shows
     * depends on the field it reads, not on the type. priceDetailsForGuest reuses the coupon
     * answer's Data shape instead of PriceDetails.
     */
    class OverViewCourseModel(
        val metadata: MetaData? = null,
        val details: Details? = null,
        val priceDetails: PriceDetails? = null,
        val goLiveCard: BatchDetailsModel.LiveCard? = null,
        val liveCard: BatchDetailsModel.LiveCard? = null,
        val zoomLiveCard: BatchDetailsModel.LiveCard? = null,
        val upcomingLiveClasses: UpcomingLiveClasses? = null,
        val coownerMeta: CoownerMeta? = null,
        val coownerList: ArrayList<UserBaseModel>? = null,
        val likes: Likes? = null,
        val label: Label? = null,
        val samplingLabel: Label? = null,
        val importInfo: Label? = null,
        val categories: ArrayList<CategoryResponseModel.CategoryResponse>? = null,
        val cardData: ArrayList<CourseFooterModel>? = null,
        val states: List<States>? = null,
        val physicalShipment: PhysicalShipment? = null,
        val userShipmentAddress: ShipmentAddress? = null,
        val installments: Installments? = null,
        val certificateDetail: CertificateDetail? = null,
        val resources: Resources? = null,
        val videoRestrictionModel: VideoRestrictionModel? = null,
        val samplingData: SamplingData? = null,
        val videoDisclaimerModel: VideoDisclaimerModel? = null,
        val createdBy: CreatedBy? = null,
        val multipleValidity: List<MultipleValidityModel>? = null,
        val multipleValiditySelected: Int? = null,
        val paymentSummary: PaymentSummary? = null,
        val alert: String? = null,
        val chatUser: UserBaseModel? = null,
        val freeContent: ArrayList<ContentBaseModel>? = null,
        val endSessionCard: EndSessionCard? = null,
        val socialLinks: ArrayList<DeeplinkModel>? = null,
        val priceDetailsForGuest: CourseCouponsModel.Data? = null
    )

    /**
     * Flags are nullable Ints, not Booleans, so a check such as isPurchased == 1 treats both null
     * and 0 as not purchased. isLiked alone is a var; it starts at -1, which stays distinct from 0
     * and 1 when no value is set.
     */
    class MetaData(
        val id: Int = -1,
        var isLiked: Int = -1,
        val isPurchased: Int? = null,
        val isOwn: Int? = null,
        val isReselling: Int? = null,
        val isPublished: Int? = null,
        val isResellerUpdated: Int? = null,
        val isPriceEditable: Int? = null,
        val canPublishCourse: Int? = null,
        val canEditPermissions: Int? = null,
        val isPhysicalDeliveryEnabled: Int? = null,
        val isFeatured: Int? = null,
        val isRecommendedCourseAvailable: Int? = null,
        val showSignUp: Int? = null,
        val hasCoupon: Int? = null,
        val hasViewed: Int? = null,
        val toShowShareObjects: Int? = null,
        val maxDiscount: Double? = null,
        val price: Double? = null,
        val recommendTitle: String? = null,
        val recommendMessage: String? = null,
        val bundleData: BundleData? = null
    ) {
        /** The like state under the name the overview writes it by: one field with [isLiked]. */
        var liked: Int
            get() = isLiked
            // Kotlin names the setter of isLiked setLiked, which would clash with this property's
            // default setter of the same signature, so JvmName gives this setter a distinct JVM
            // name.
            @JvmName("setLikedValue") set(value) { isLiked = value }
    }

    class Details(
        val name: String? = null,
        val description: String? = null,
        val thumbnail: String? = null,
        val shareUrl: String? = null,
        val shareStatus: String? = null,
        val courseExpiresAt: String? = null,
        val duration: String? = null,
        val tncUrl: String? = null,
        val isAvailableOnWeb: Int? = null
    )

    /**
     * totalAmount defaults to -1 while totalPayableAmount defaults to 0, so an unset total can be
     * told apart from a zero one. resalePricing and priceBreakup are vars, so they can be replaced
     * on the parsed object.
     */
    class PriceDetails(
        val coursePrice: Float? = null,
        val discount: Float? = null,
        val handlingCharges: Float? = null,
        val totalPayableAmount: Long = 0,
        val totalAmount: Long = -1,
        val isPreview: Int? = null,
        val isPriceDetails: Int? = null,
        var resalePricing: ResalePricingModel? = null,
        var priceBreakup: PriceBreakupModel? = null,
        val tncUrl: String? = null
    )

    /**
     * The list reuses UpcomingLiveModel, the same shape that the paged live-class answer carries.
     */
    class UpcomingLiveClasses(
        val text: String? = null,
        val subText: String? = null,
        val isViewAllEnabled: Int? = null,
        val upcomingLiveClasses: ArrayList<UpcomingLiveModel>? = null
    )

    class CoownerMeta(val header: String? = null, val isNew: Boolean? = null)

    class Likes(val icon: String? = null, val value: String? = null)

    /**
     * Unlike the other nested classes, its fields are non-null Strings defaulting to empty, so a
     * view can use them without a null check.
     */
    class Label(val text: String = "", val txtColor: String = "", val bgColor: String = "")

    class States(val id: Int = -1, val name: String = "")

    class PhysicalShipment(
        val isPhysicalDeliveryEnabled: Int? = null,
        val icon: String? = null,
        val text: String? = null,
        val tentativeDeliveryDays: String? = null
    )

    class ShipmentAddress(val phoneNumber: String? = null, val address: String? = null, val deliveryAddressId: Int? = null)

    /**
     * This groups the instalment sections. Each part is nullable on its own, so a purchase with a
     * paid summary may still lack the emblem or the payment data.
     */
    class Installments(
        val stateOfPurchase: String? = null,
        val purchasedViaInstallment: Int? = null,
        val installmentEmblem: InstallmentEmblem? = null,
        val installmentData: InstallmentsData? = null,
        val paidInstallmentSummary: PaidInstallmentSummary? = null,
        val installmentPaymentData: InstallmentPaymentData? = null
    )

    /**
     * It has the same fields as InstallmentsData but is a separate type, so a value of one cannot
     * be passed where the other is expected.
     */
    class InstallmentEmblem(
        val icon: String? = null,
        val heading: String? = null,
        val text: String? = null,
        val arrowIcon: String? = null,
        val deeplink: DeeplinkModel? = null
    )

    class InstallmentsData(
        val icon: String? = null,
        val heading: String? = null,
        val text: String? = null,
        val arrowIcon: String? = null,
        val deeplink: DeeplinkModel? = null
    )

    /**
     * Each InfoItem pairs a key with coloured text, so a summary row shows a label and a value in
     * its own colour.
     */
    class PaidInstallmentSummary(val info: List<InfoItem>? = null, val buttonModel: ButtonModel? = null)

    class InfoItem(val key: String? = null, val value: ColoredText? = null)

    class ColoredText(val text: String? = null, val color: String? = null)

    class ButtonModel(val text: String? = null, val deeplink: DeeplinkModel? = null)

    /**
     * purchaseAmount is a nullable Long, so a missing amount is null rather than 0.
     */
    class InstallmentPaymentData(val purchaseText: String? = null, val purchaseAmount: Long? = null)

    class CertificateDetail(
        val icon: String? = null,
        val text: String? = null,
        val subText: String? = null,
        val nextIcon: String? = null,
        val deeplink: DeeplinkModel? = null
    )

    /**
     * Counts of videos, files and tests; each is null when absent rather than 0.
     */
    class Resources(val videos: Int? = null, val files: Int? = null, val tests: Int? = null)

    class VideoRestrictionModel(
        val isWebVideoAllowed: Int? = null,
        val isVideoRestricted: Int? = null,
        val restrictionTexts: List<String>? = null
    )

    class SamplingData(val isEnabled: Int? = null, val showHint: Int? = null, val hintText: String? = null)

    /**
     * Both restriction parts share OverviewRestrictionInfoModel: a sub-heading and its lines of
     * text.
     */
    class VideoDisclaimerModel(
        val restrictionViewsModel: OverviewRestrictionInfoModel? = null,
        val restrictionDurationModel: OverviewRestrictionInfoModel? = null
    )

    class OverviewRestrictionInfoModel(val subHeading: String? = null, val textList: List<String>? = null)

    class CreatedBy(
        val name: String? = null,
        val institute: String? = null,
        val phoneNumber: String? = null,
        val sharedPermissions: ArrayList<String>? = null
    )

    class MultipleValidityModel(val id: Int = -1, val text: String? = null, val price: String? = null, val isPromoted: Int? = null)

    /**
     * bundleId is nullable and separate from the ids inside bundles; each BundleModel's id
     * defaults to -1.
     */
    class BundleData(val bundleId: Int? = null, val bundles: List<BundleModel>? = null)

    class BundleModel(val id: Int = -1, val name: String? = null, val thumbnail: String? = null)

    class PaymentSummary(val amount: String? = null, val receiptDate: String? = null, val receiptUrl: String? = null)

    /**
     * price and discount are Floats, like the course price in PriceDetails, while handling charges
     * appear here only as text.
     */
    class EndSessionCard(
        val title: String? = null,
        val courseImageUrl: String? = null,
        val courseName: String? = null,
        val text: String? = null,
        val buttonText: String? = null,
        val price: Float? = null,
        val discount: Float? = null,
        val handlingChargesText: String? = null,
        val bottomDrawerFooter: BottomDrawerFooter? = null
    )

    class BottomDrawerFooter(
        val icon: String? = null,
        val heading: String? = null,
        val subHeading: String? = null,
        val emblem: Emblem? = null
    )

    class Emblem(val text: String? = null, val txtColor: String? = null)
}
