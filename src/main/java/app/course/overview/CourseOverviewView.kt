/*
 * Declares the contract a course overview screen implements on top of BaseView. Nearly every
 * method returns Unit and only hands the screen data or a state change. hasNonEmptyLayout,
 * isLiveClassesLoading and getBatchId are the only queries whose answers go back to the caller.
 * The calls fall into groups that share model types: the overview (GetOverviewModel), upcoming and
 * live classes (UpcomingLiveModel with a list position), coupons (CouponsModel and
 * CourseCouponsModel), courses, faculties and content items. No call order is fixed here, and many
 * parameters are nullable, so an implementation has to cope with missing data.
 */
package app.course.overview

import co.classplus.app.data.model.batch.overview.BatchDetailsModel
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.data.model.videostore.course.CourseListModel
import co.classplus.app.data.model.videostore.overview.CouponsModel
import co.classplus.app.data.model.videostore.overview.CourseCouponsModel
import co.classplus.app.data.model.videostore.overview.CourseMaxDiscountCouponModel
import co.classplus.app.data.model.videostore.overview.GetOverviewModel
import co.classplus.app.data.model.videostore.overview.faculty.FacultiesInfoModel
import co.classplus.app.data.model.videostore.overview.live.UpcomingLiveModel
import com.google.android.material.bottomsheet.BottomSheetDialog

/** What the course overview's presenter tells its screen. */
interface CourseOverviewView : co.classplus.app.ui.base.BaseView {
    /**
     * The model may be null, but the selected state is always given, so the screen can restore a
     * selection even without data.
     */
    fun showOverview(overViewModel: GetOverviewModel.OverViewModel?, savedSelectedState: GetOverviewModel.States)
    fun initializeOverviewData(data: GetOverviewModel.OverViewModel?)
    fun loadCourseData()
    fun stopRefreshing()
    fun showError(errorMsg: String?)
    fun onBackRequested()
    fun hasNonEmptyLayout(): Boolean
    /**
     * The flag tells the screen whether to add the list to the rows it already shows or to replace
     * them.
     */
    fun onUpcomingLiveLoaded(append: Boolean, upcomingLiveModelList: ArrayList<UpcomingLiveModel>)
    fun onLiveClassDeleted()
    fun updateLikeStatus(liked: Int)
    fun onCouponsLoaded(newData: CourseCouponsModel?)
    fun onCouponsResult(isCouponApplied: Boolean, result: CourseCouponsModel?, validity: Int)
    fun showCouponDetails(isFullView: Boolean, couponsModel: CourseCouponsModel?, showPrice: Boolean)
    fun onCouponRemoved(coupon: String, text: String?)
    fun onCouponApplied(couponCode: String, message: String?)
    fun showCoupons(couponsModel: CouponsModel)
    fun onMaxCouponLoaded(model: CourseMaxDiscountCouponModel?)
    /**
     * Takes the same position and CourseList pair that CourseAdapter.updateCourse expects, so the
     * screen can pass them straight through.
     */
    fun onCourseUpdated(position: Int, courseList: CourseListModel.CourseList)
    fun onFacultiesLoaded(facultiesInfoModel: FacultiesInfoModel)
    /**
     * Receives the open sheet itself, so the screen can act on that dialog.
     */
    fun returnToCart(it: BottomSheetDialog)
    /**
     * Visibility comes as an Int here, while setLoadingVisibility and showErrorView take a
     * Boolean.
     */
    fun setLiveUpcomingVisibility(visibility: Int)
    fun showUpcomingLoader(isLoading: Boolean, isFirst: Boolean)
    fun handleUpcomingEmptyData(upcomingList: ArrayList<UpcomingLiveModel>)
    fun setUpcomingListData(upcomingList: ArrayList<UpcomingLiveModel>)
    fun refreshLiveStateUpdate()
    fun navigateToFaculties()
    fun setLoadingVisibility(isVisible: Boolean)
    fun showErrorView(isVisible: Boolean)
    /**
     * onEdit, onUpcomingLiveEdit and onSheetLiveEdit share one signature: the class plus its
     * position in the list it came from.
     */
    fun onEdit(upcomingLiveModel: UpcomingLiveModel, position: Int)
    fun onOfflineDataCreated(batchDetails: ArrayList<BatchDetailsModel>)
    fun onUpcomingLiveEdit(upcomingLiveModel: UpcomingLiveModel, position: Int)
    fun onSheetLiveEdit(upcomingLiveModel: UpcomingLiveModel, position: Int)
    /**
     * courseId may be null, and limit with offset select one page of live batches.
     */
    fun fetchLiveBatchData(courseId: Int?, limit: Int, offset: Int)
    fun loadLiveClasses()
    fun showLoader(isLoading: Boolean, isFirst: Boolean)
    fun emptyDataEntered(upcomingCount: Int?, liveCount: Int?)
    fun setHasLiveData(hasLiveData: Boolean?)
    fun onRenew(remainingDays: String?, batchName: String?)
    fun reloadPdfScreen()
    fun isLiveClassesLoading(): Boolean
    fun showCouponAppliedEnrollment()
    /**
     * Each OfferResponse may carry a null name and text, because both default to null.
     */
    fun addViewBasedOnDetails(offerName: String?, offerObject: ArrayList<OfferResponse>?)
    fun showCouponRemoveEnrollment()
    fun clearedData()
    /**
     * onItemClicked and onDownload take the same four values: the class, its state id, a click
     * flag and a validity id.
     */
    fun onItemClicked(upcomingLiveModel: UpcomingLiveModel, stateId: Int, isClicked: Boolean, validityId: Int)
    /**
     * All fourteen values are nullable, and flags such as isFreeBatch, isDue and isNoCostEmi
     * arrive as strings, so the screen must read them itself.
     */
    fun staticExpiry(
        expiry: String?, isFreeBatch: String?, mrp: String?, price: String?, paymentPending: String?, paymentId: String?,
        isDue: String?, paymentText: String?, paymentModes: String?, dueDate: String?, isNoCostEmi: String?,
        popupText: String?, offerText: String?, paymentModeList: List<String>?
    )
    fun onDownload(upcomingLiveModel: UpcomingLiveModel, stateId: Int, isClicked: Boolean, validityId: Int)
    fun getBatchId(): String
    fun hideOfflineError()
    fun showOfflineError(size: Int, title: String)
    /**
     * The event is typed Any?, so an implementation has to check its type before using it and must
     * accept null.
     */
    fun receiveEvent(event: Any?)
    fun onToggleClicked(isRecording: Boolean)

    // a content item chosen, viewed or shared
    fun onContentSelected(contentBaseModel: ContentBaseModel)
    fun onContentViewed(contentBaseModel: ContentBaseModel)
    fun onContentShared(contentBaseModel: ContentBaseModel)
}
