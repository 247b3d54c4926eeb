package co.classplus.app.ui.base

import android.os.Bundle
import co.classplus.app.data.model.login_signup_otp.OrganizationDetails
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
        // clear (unlike dispose) disposes the pending calls but lets the presenter subscribe again
        // after a later attachView.
        compositeDisposable.clear()
        attachedView = null
    }

    fun isViewAttached(): Boolean = attachedView != null

    /** A failed call: its message, as the server gave it, is shown on the attached view. */
    open fun handleError(throwable: Throwable) {
        // An answer that arrives after detach is dropped here, because reading view would throw.
        if (!isViewAttached()) return
        view.hideLoading()
        // The server's message comes first, then the throwable's own.
        view.showErrorMessage((throwable as? RetrofitException)?.errorMessage ?: throwable.message)
    }

    // Notification settings (settings.presenter.SettingsPresenter): a failed call that can be sent
    // again, and the device params it sends.

    /** A failed call: its message, with a retry that sends it again through [onRetry] with its Bundle and tag. */
    open fun handleApiError(exception: RetrofitException, bundle: Bundle?, tag: String) {
        // Without an attached view nothing is shown and no retry is offered. The retry calls
        // onRetry with the same Bundle and tag.
        if (isViewAttached()) view.showRetry(exception.errorMessage) { onRetry(bundle, tag) }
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
    // Batch settings and attendance: a failed call whose arguments are kept in a Bundle under its API
    // name; its retry sends it again through the hook the presenter overrides.
    private var failedRequest: Pair<Bundle?, String?>? = null

    /** A failed call: its message is shown with a retry, and its arguments are kept for [retryLastRequest]. */
    open fun handleError(exception: RetrofitException?, bundle: Bundle?, apiName: String?) {
        // Kept before the attach check, so a call that failed while detached can still be repeated
        // by retryLastRequest.
        failedRequest = bundle to apiName
        if (!isViewAttached()) return
        view.hideLoading()
        view.showRetry(exception?.errorMessage) { retryLastRequest() }
    }

    /** Repeats the call named apiName with the bundle's arguments (batch settings' name for the hook). */
    open fun retryFailedRequest(bundle: Bundle?, apiName: String?) = Unit

    /** The same hook under the attendance presenter's name. */
    open fun retryApiCall(bundle: Bundle?, tag: String?) = Unit

    /** Repeats the last failed call that [handleError] kept, if any. */
    fun retryLastRequest() {
        val (bundle, apiName) = failedRequest ?: return
        // Cleared before the hooks run, so each failure is retried once and a repeat failure
        // stores its own request.
        failedRequest = null
        retryFailedRequest(bundle, apiName)
        // Both hooks get the same arguments; a presenter overrides the one its screen uses and the
        // other does nothing.
        retryApiCall(bundle, apiName)
    }

    fun getOrganizationDetails(): OrganizationDetails? = dataManager.orgDetails
}
