package co.classplus.app.ui.base

import androidx.annotation.StringRes

/** What every MVP screen shows for its presenter: loading, messages and errors. */
interface BaseView {
    fun showLoading()

    fun hideLoading()

    fun showToast(@StringRes resId: Int)

    /**
     * The message may be null when neither the server nor the error gave one.
     */
    fun showErrorMessage(message: String?)

    /** A failed call's message and [retry], which sends it again; a screen with no retry shows the message. */
    fun showRetry(message: String?, retry: () -> Unit) = showErrorMessage(message)
}
