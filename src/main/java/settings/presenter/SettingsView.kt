package settings.presenter

import androidx.annotation.StringRes
import co.classplus.app.ui.base.BaseView

/** The notification settings screen, as [SettingsPresenter] drives it. */
interface SettingsView : BaseView {

    /**
     * On this the screen marks the device unregistered and disables its button.
     */
    fun onDeviceRemoved()

    fun showMessage(@StringRes resId: Int)

    fun onEmailError()

    fun onSmsError()

    fun onGroupStudyError()
}
