package co.classplus.app.ui.base

import android.os.Bundle
import co.classplus.app.data.network.retrofit.RetrofitException
import com.google.gson.JsonObject
import data.ApiService
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider

/**
 * The base of the MVP presenters: the data manager, the schedulers and the presenter's
 * subscriptions, which end when its view detaches.
 */
open class BasePresenter<V : BaseView>(
    val dataManager: ApiService,
    val schedulerProvider: SchedulerProvider,
    val compositeDisposable: CompositeDisposable
) {
    private var attachedView: V? = null

    /** The attached view; a presenter calls it only while [isViewAttached]. */
    val view: V
        get() = attachedView ?: throw IllegalStateException("The view is not attached")

    open fun attachView(view: V) {
        attachedView = view
    }

    open fun detachView() {
        compositeDisposable.clear()
        attachedView = null
    }

    fun isViewAttached(): Boolean = attachedView != null

    /** A failed call: its message, as the server gave it, is shown on the attached view. */
    open fun handleError(throwable: Throwable) {
        if (!isViewAttached()) return
        view.hideLoading()
        view.showErrorMessage((throwable as? RetrofitException)?.errorMessage ?: throwable.message)
    }

    // Notification settings (settings.presenter.SettingsPresenter): its names for the view and for a
    // failed call that can be sent again, and the device params it sends.

    val mvpView: V
        get() = view

    /** A failed call: its message, with a retry that sends it again through [onRetry] with its Bundle and tag. */
    open fun handleApiError(e: RetrofitException, b: Bundle?, tag: String) {
        if (isViewAttached()) view.showRetry(e.errorMessage) { onRetry(b, tag) }
    }

    /** Sends again the call that the tag names, with the values in the Bundle. */
    open fun onRetry(b: Bundle?, tag: String?) = Unit

    /** This device's push token for the server: registered to the user, or removed (false). */
    fun buildDeviceParams(token: String?, isRegistered: Boolean): JsonObject = JsonObject().apply {
        addProperty("deviceToken", token)
        addProperty("isRegistered", isRegistered)
    }

    /** [isViewAttached] under the property name that the Kotlin presenters read. */
    val BasePresenter<*>.isViewAttached: Boolean
        get() = isViewAttached()

    // Attendance (attendance.AttendancePresenter): its names for the data manager and for a failed
    // call that is sent again with its Bundle and tag.

    fun getApiService(): ApiService = dataManager

    /** A failed call: its message, with a retry that sends it again through [retryApiCall]. */
    open fun handleError(e: RetrofitException, b: Bundle?, tag: String?) {
        if (isViewAttached()) view.showRetry(e.errorMessage) { retryApiCall(b, tag) }
    }

    /** Sends again the call that the tag names, with the values in the Bundle. */
    open fun retryApiCall(b: Bundle?, tag: String?) = Unit
}
