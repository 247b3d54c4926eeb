package app.course.overview

import app.enums.Constants
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.data.model.videostore.overview.GetOverviewModel
import co.classplus.app.data.network.retrofit.RetrofitException
import co.classplus.app.ui.base.BasePresenter
import com.google.gson.Gson
import com.google.gson.JsonObject
import co.classplus.app.data.model.videostore.overview.CourseCouponsModel
import data.ApiService
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.Subject
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The course overview's presenter: fetches the course's overview and its upcoming live classes for
 * the signed-in user and hands them to the view; answers what the view asks about the user's role.
 */
class CourseOverviewPresenter<V : CourseOverviewView> @Inject constructor(
    apiService: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(apiService, schedulerProvider, compositeDisposable) {

    /**
     * Until the overview loads, isPreviewMode is false, isPurchaseRequired true, and courseId()
     * gives -1.
     */
    private var overview: GetOverviewModel.OverViewModel? = null
    private var selectedState = GetOverviewModel.States()
    private var loading = false
    /**
     * Starts true so the first page is asked for. A short page, or a coupon load, sets it false.
     */
    private var moreData = true
    /**
     * Counts the live classes received, so the next page starts after them.
     */
    private var upcomingOffset = 0
    private var otherFaculty = false
    private var liveType = -1
    /**
     * Keyed by the content id as text.
     */
    private val downloadStatus = HashMap<String, Int>()

    fun onAttach(view: V) = attachView(view)

    fun onDetach() = detachView()

    private val role: Int?
        get() = dataManager.loggedInUserType

    /**
     * Parents count as students here.
     */
    fun isStudent() = role == Constants.UserRole.STUDENT.value || role == Constants.UserRole.PARENT.value

    fun isTutor() = role == Constants.UserRole.TUTOR.value

    fun isGuestUser() = role == Constants.UserRole.GUEST.value

    /**
     * A guest has a session but is not taken as logged in.
     */
    fun isLoggedIn() = dataManager.hasSession() && !isGuestUser()

    /** The org's tutors own its courses. */
    fun isOwner() = isTutor()

    fun isTrackingEnabled() = isLoggedIn()

    fun isPreviewMode() = overview?.overViewCourseModel?.priceDetails?.isPreview == Constants.YesNoInvalid.YES.value

    /**
     * Any value but YES, including none, means the course must be bought.
     */
    fun isPurchaseRequired() = overview?.overViewCourseModel?.metadata?.isPurchased != Constants.YesNoInvalid.YES.value

    fun getCourseData() = overview?.overViewCourseModel

    fun shouldShowScheduledTime() = true

    /** A student joins a live class; a tutor takes it live. */
    fun canJoinNow() = isStudent()

    fun canGoLive() = isTutor()

    fun setLoading(isLoading: Boolean) {
        loading = isLoading
    }

    fun isLoading() = loading

    fun hasMoreData() = moreData

    /** The course's overview; the view shows it, or the server's error. */
    fun fetchOverview(courseId: Int, isFirstLoad: Boolean, selectedId: Int?) {
        // The first load shows no loading view; later loads do.
        if (!isFirstLoad && isViewAttached()) view.showLoading()
        compositeDisposable.add(
            dataManager.getCourseOverview(dataManager.authToken, courseId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    overview = response.data
                    if (isViewAttached()) {
                        view.stopRefreshing()
                        view.showOverview(response.data, selectedState)
                    }
                }, { error ->
                    if (isViewAttached()) {
                        view.stopRefreshing()
                        // The server's message is preferred, else the throwable's own, which may
                        // be null.
                        view.showError((error as? RetrofitException)?.errorMessage ?: error.message)
                    }
                })
        )
    }

    fun refreshOverview(courseId: Int) = fetchOverview(courseId, false, null)

    /** A page of the course's upcoming live classes; clear starts again from the first page. */
    fun fetchUpcomingLiveClasses(clear: Boolean, courseId: Int, limit: Int?) {
        // clear resets only the offset. The view is told to drop its list through
        // onUpcomingLiveLoaded.
        if (clear) upcomingOffset = 0
        loading = true
        val pageSize = limit ?: PAGE_SIZE
        compositeDisposable.add(
            dataManager.getUpcomingLiveClasses(dataManager.authToken, courseId, upcomingOffset, pageSize, if (otherFaculty) 1 else 0)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ response ->
                    loading = false
                    val list = response.data?.upcomingLiveClasses ?: ArrayList()
                    // e.g. with a page size of 20: 20 back gives offset 20 and more to come; 7
                    // back gives offset 27 and no more.
                    upcomingOffset += list.size
                    moreData = list.size == pageSize
                    if (isViewAttached()) view.onUpcomingLiveLoaded(clear, list)
                }, { error ->
                    loading = false
                    // A failure reaches the view as an empty page. Offset and moreData are kept,
                    // so the next call asks for the same page again.
                    if (isViewAttached()) view.onUpcomingLiveLoaded(clear, ArrayList())
                })
        )
    }

    /** The list again, with or without the other faculties' classes. */
    fun toggleUpcoming(clear: Boolean, courseId: Int, showOtherFaculty: Boolean) {
        // Sent as 1 or 0 on this and every later page.
        otherFaculty = showOtherFaculty
        fetchUpcomingLiveClasses(clear, courseId, null)
    }

    /** Sends the event, as JSON, to the subject's subscribers. */
    fun emitToRx(subject: Subject<String>, event: Any) = subject.onNext(Gson().toJson(event))

    /** The permissions to ask for: all of them, the system skips those already granted. */
    fun getPermissionRequests(vararg permissions: String): Array<String> = arrayOf(*permissions)

    fun setLiveType(type: Int) {
        liveType = type
    }

    // The state of the course's content downloads: -1 none, 0 downloading, 3 stored

    fun getDownloadStatus(contentId: String) = downloadStatus[contentId] ?: -1

    fun markDownloading(contentId: String) {
        downloadStatus[contentId] = 0
    }

    fun queueDownload(content: ContentBaseModel, courseId: Int) {
        // The content's own status is stored as it comes, not mapped to the codes above.
        downloadStatus[content.id.toString()] = content.status
    }

    fun cancelDownload(contentId: String) {
        // A removed id reads -1 again.
        downloadStatus.remove(contentId)
    }

    // The course's coupons, likes, checkout and import: each goes to the server;
    // a failed call shows the server's message.

    /** Sends the call; its answer goes to onSuccess while the view is attached. */
    private fun <T : Any> send(call: io.reactivex.Observable<T>, onSuccess: (T) -> Unit) {
        compositeDisposable.add(
            call.subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ if (isViewAttached()) onSuccess(it) }, { loading = false; handleError(it) })
        )
    }

    private fun coupons(courseId: Int, onSuccess: (CourseCouponsModel) -> Unit) {
        loading = true
        // The coupons come as one page, so there is never more to load.
        send(dataManager.getCourseCoupons(dataManager.authToken, courseId)) { loading = false; moreData = false; onSuccess(it) }
    }

    /** The coupon sheet's coupons and label. */
    fun startCheckoutWithBundle(firstPage: Boolean, courseId: Int, multipleValiditySelected: Boolean, validityId: Int, bundleId: Int?) =
        coupons(courseId) { view.showCouponDetails(firstPage, it, false) }

    /**
     * The position goes on as the validity id.
     */
    fun applyValidity(firstPage: Boolean, courseId: Int, multipleValiditySelected: Boolean, position: Int, bundleId: Int?) =
        startCheckoutWithBundle(firstPage, courseId, multipleValiditySelected, position, bundleId)

    /** The prices of a validity the person chose. */
    fun updateValidity(firstPage: Boolean, courseId: Int, multipleValiditySelected: Boolean, validityId: Int, bundleId: Int?) =
        coupons(courseId) { view.onCouponsResult(true, it, validityId) }

    /** A tutor's list of the course's coupons. */
    fun fetchCoupons(firstPage: Boolean, courseId: Int, multipleValiditySelected: Boolean, validityId: Int, bundleId: Int?) =
        coupons(courseId) { view.onCouponsResult(firstPage, it, validityId) }

    /** A student's coupon label and price. */
    fun fetchStudentCoupons(courseId: Int) = coupons(courseId) { view.onCouponsLoaded(it) }

    fun applyCoupon(code: String, courseId: Int, courseName: String?) =
        send(dataManager.applyCoupon(dataManager.authToken, courseId, JsonObject().apply { addProperty("code", code) })) {
            // The server's code is preferred, else the code sent.
            view.onCouponApplied(it.getAsJsonObject("data")?.get("code")?.asString ?: code, it.get("message")?.asString)
        }

    fun removeCoupon(code: String, redeemId: String) =
        send(dataManager.removeCoupon(dataManager.authToken, courseId(), redeemId)) { view.onCouponRemoved(code, it.message) }

    /** Applies a coupon chosen from the list. */
    fun redeemCoupon(code: String, redeemId: String) = applyCoupon(code, courseId(), null)

    private fun courseId() = overview?.overViewCourseModel?.metadata?.id ?: -1

    /** Adds the course to the tutor's courses; the overview shows it then. */
    fun enroll(courseId: Int) = send(dataManager.importCourse(dataManager.authToken, courseId)) { view.loadCourseData() }

    fun likeCourse(courseId: Int, liked: Int) =
        send(dataManager.likeCourse(dataManager.authToken, courseId, JsonObject().apply { addProperty("liked", liked) })) {
            view.updateLikeStatus(liked)
        }

    /**
     * The answer is not used.
     */
    fun trackCheckout(courseId: Int) = send(dataManager.trackCheckout(dataManager.authToken, courseId, JsonObject())) {}

    fun handleCourseAction(position: Int, checkoutLink: String) = Unit

    /** Deletes the live class from the server's store; the view then reloads the course. */
    fun deleteLiveClass(liveClassId: Int) {
        compositeDisposable.add(
            dataManager.deleteCourseLiveClass(dataManager.authToken, liveClassId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({ if (isViewAttached()) view.onLiveClassDeleted() }, { error ->
                    if (isViewAttached()) view.showErrorMessage((error as? RetrofitException)?.errorMessage ?: error.message)
                })
        )
    }

    fun addContent(content: ContentBaseModel, position: Int, scrollTo: String?) = Unit

    fun updateContentStatus(position: Int, contentId: Int, type: Int?) = Unit

    companion object {
        /**
         * Used when fetchUpcomingLiveClasses gets no limit. A page of this size means there may be
         * more.
         */
        const val PAGE_SIZE = 20
    }
}
