/*
 * The callbacks that the course screen implements so the course overview can drive it: loading,
 * metadata and name, price and purchase state, coupons, sharing, navigation, publishing, checkout
 * and back. Only the signatures are declared here.
 */
package app.course.overview

import co.classplus.app.data.model.videostore.overview.GetOverviewModel
import co.classplus.app.data.model.common.deeplink.DeeplinkModel

/** What the course overview asks of the course screen that hosts it. */
interface CourseOverviewListener {
    fun onViewSetUp()
    fun showMetadata(metaData: GetOverviewModel.MetaData, overViewModel: GetOverviewModel.OverViewModel?)
    fun setCourseName(name: String?)
    fun setLoadingState(isLoading: Boolean)
    fun setPurchaseAmount(amount: Long)
    fun onPriceUpdated(amount: Long)
    /**
     * Both price getters may return null, so callers must handle a missing value.
     */
    fun getPrice(): Long?
    fun getAmount(): Long?
    fun setRecommended(isRecommended: Boolean)
    fun setPurchaseState(stateOfPurchase: String)
    fun onRedeemIdUpdated(redeemId: String?)
    fun onCouponStateUpdated(couponStatus: Int, couponCode: String?)
    fun onUserStateEvent(event: String, hasCoupon: Boolean)
    fun logEvent(event: String, hasCoupon: Boolean)
    fun showShareOptions(socialLinks: ArrayList<DeeplinkModel>)
    fun showShareLinks(socialLinks: ArrayList<DeeplinkModel>)
    fun navigateToContent()
    fun onRefresh()
    fun publishCourse()
    fun openDefaultAction()
    fun setAddressId(addressId: Int?)
    fun openCheckoutSummary(couponStatus: Int, couponCode: String?)
    fun openCourseSection(section: String, isAddToCart: Boolean)
    fun onBackRequested()
}
