/*
 * The presenter calls the notification settings screen makes: the saved switch states, a server
 * update for each switch, and device removal.
 */
package settings.presenter

/** What the notification settings screen asks of its presenter ([SettingsPresenter]). */
interface SettingsContract<V : SettingsView> {

    fun attachView(view: V)

    fun detachView()

    fun isEmailEnabled(): Boolean

    fun setEmailEnabled(enabled: Boolean)

    fun isSmsEnabled(): Boolean

    fun isGroupStudyEnabled(): Boolean

    fun updateEmailSetting(enabled: Boolean)

    fun updateSmsSetting(enabled: Boolean)

    fun updateGroupStudySetting(enabled: Boolean)

    fun removeDevice()

    fun isDeviceRegistered(): Boolean

    /**
     * The screen sets this to false after the device is removed, then reads the switches again.
     */
    fun setDeviceRegistered(registered: Boolean)

    val userType: Int
}
