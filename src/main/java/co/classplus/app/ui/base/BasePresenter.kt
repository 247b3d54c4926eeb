package co.classplus.app.ui.base

import co.classplus.app.data.network.retrofit.RetrofitException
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
}
