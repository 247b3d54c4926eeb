/*
 * These are data holders whose fields default to null or zero, so a model built without a value
 * still holds null or zero. The coupon list answer wraps a banner label and CouponsModel entries,
 * each pairing a Coupon with label/value price rows. The best-discount answer reuses
 * CouponsModel.Coupon for its single coupon.
 */
package co.classplus.app.data.model.videostore.overview

import co.classplus.app.data.model.base.BaseResponseModel

// The coupons and prices of a course as the server answers them.

class CouponLabelModel(
    val text: String? = null,
    val code: String? = null,
    val redeemId: String? = null,
    val image: String? = null,
    val linkText: String? = null,
    val linkTextColor: String? = null,
    val secondaryText: String? = null,
    val secondaryTextColor: String? = null,
    val hyperLink: String? = null,
    val hyperLinkColor: String? = null,
    val submitButton: SubmitButton? = null
) {
    class SubmitButton(val text: String? = null, val value: Long? = null)
}

class CourseCouponsModel(val data: Data? = null) : BaseResponseModel() {
    class Data(
        val label: CouponLabelModel? = null,
        val couponsList: ArrayList<CouponsModel>? = null,
        val inVisibleCouponCount: Int? = null
    )
}

class CouponsModel(val coupon: Coupon? = null, val priceDetails: ArrayList<CouponPriceDetail>? = null) {
    class Coupon(val code: String? = null, val name: String? = null, val redeemId: String? = null)
}

class CouponPriceDetail(val label: String? = null, val value: String? = null)

class CourseMaxDiscountCouponModel(val data: Data? = null) : BaseResponseModel() {
    class Data(val optimumCouponModel: OptimumCouponModel? = null)
    /**
     * hasCoupon is nullable, so callers must treat null separately from false; maxDiscount reads
     * 0.0 when no value is set.
     */
    class OptimumCouponModel(val hasCoupon: Boolean? = null, val maxDiscount: Double = 0.0, val coupon: CouponsModel.Coupon? = null)
}

/**
 * This is the only class here without defaults, so every argument must be given. Its maxDiscount
 * is an Int, so a Double discount of 49.5 converted with toInt() becomes 49.
 */
class CourseMaxCouponModel(
    val userId: Int,
    val orgName: String?,
    val courseId: Int,
    val finalAmount: String,
    val price: String,
    val courseName: String?,
    val hasCoupon: Boolean?,
    val maxDiscount: Int,
    val couponCode: String?
)

class PriceBreakupModel(
    val sellingPrice: String? = null,
    val yourShare: String? = null,
    val ownerShare: String? = null,
    val handlingCharges: String? = null
)

class ResalePricingModel(
    val minPrice: String? = null,
    val priceShare: String? = null,
    val resellerMinimumPrice: String? = null,
    val resellerShare: String? = null,
    val description: String? = null
)
