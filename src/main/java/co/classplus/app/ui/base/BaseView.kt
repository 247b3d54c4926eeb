package co.classplus.app.ui.base

import androidx.annotation.StringRes

/** What every MVP screen shows for its presenter: loading, messages and errors. */
interface BaseView {
    fun showLoading()

    fun hideLoading()

    fun showToast(@StringRes resId: Int)

    fun showErrorMessage(message: String?)
}
