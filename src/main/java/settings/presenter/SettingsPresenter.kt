/*
 * Presents the settings screen: email, SMS and group-study toggles, plus removal of this device's
 * push registration. Each update method shows loading, then sends updateSettings with a one-key
 * JSON body of 1 or 0. The work runs on the io scheduler and is observed on the ui scheduler, and
 * its disposable is added to compositeDisposable. On success it stores the choice locally as a
 * YesNoInvalid value and shows a message. On failure it calls the view's error hook and passes a
 * RetrofitException to handleApiError with a tag and a Bundle holding the requested value. onRetry
 * maps that tag back to the same call.
 */
package settings.presenter

import android.os.Bundle
import android.text.TextUtils

import co.classplus.app.data.network.retrofit.RetrofitException
import co.classplus.app.ui.base.BasePresenter

import co.jarvis.seth.R

import com.google.gson.JsonObject

import data.ApiService

import schedulers.SchedulerProvider

import io.reactivex.disposables.CompositeDisposable

import app.enums.Constants

import javax.inject.Inject

class SettingsPresenter<V : SettingsView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable

) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), SettingsContract<V> {

    /**
     * The group-study check is true only for the stored YES value, so NO or any other stored value
     * reads as disabled.
     */
    override fun isGroupStudyEnabled(): Boolean {
        return dataManager.groupStudySetting == Constants.YesNoInvalid.YES.value
    }

    /**
     * Writes the isEmailEnabled flag that isEmailEnabled() reads back. saveEmailSetting writes
     * through setEmailSetting instead.
     */
    override fun setEmailEnabled(enabled: Boolean) {
        dataManager.isEmailEnabled = enabled
    }

    override fun isSmsEnabled(): Boolean {
        return dataManager.smsSetting == Constants.YesNoInvalid.YES.value
    }

    /**
     * Sends removeDeviceApi for the current user with the stored device token, and tells the view
     * onDeviceRemoved once the server succeeds.
     */
    override fun removeDevice() {
        view.showLoading()
        val fcmToken = dataManager.deviceToken
        if (!TextUtils.isEmpty(fcmToken)) {
            // Without a stored device token no request is sent, and the loading indicator shown
            // above goes again.
            compositeDisposable.add(
                dataManager.removeDeviceApi(
                    dataManager.userId,
                    buildDeviceParams(fcmToken, false)
                )
                    .subscribeOn(schedulerProvider.io())
                    .observeOn(schedulerProvider.ui())
                    .subscribe({
                        // The view may have detached while the request was in flight, so every
                        // view call is skipped when it is gone.
                        if (!isViewAttached) {
                            return@subscribe
                        }
                        view.hideLoading()
                        view.onDeviceRemoved()
                    }, {
                        if (!isViewAttached) {
                            return@subscribe
                        }
                        view.hideLoading()
                        // Only Retrofit failures reach handleApiError. A null bundle is enough
                        // because retrying removeDevice reads no arguments.
                        if (it is RetrofitException) {
                            handleApiError(it, null, "API_REMOVE_DEVICE")
                        }
                    })
            )
        } else {
            view.hideLoading()
        }
    }

    override fun isEmailEnabled(): Boolean {
        return dataManager.isEmailEnabled
    }

    /**
     * Email, SMS and group study follow the same flow and differ only in the JSON key, the success
     * message, the error hook and the retry tag.
     */
    override fun updateEmailSetting(enabled: Boolean) {
        view.showLoading()
        compositeDisposable.add(
            dataManager.updateSettings(
                dataManager.userId,
                buildEmailParams(enabled)
            )
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    if (!isViewAttached) {
                        return@subscribe
                    }
                    view.hideLoading()
                    // The local setting is saved only after the server confirms, so a failed
                    // request leaves the stored value unchanged.
                    saveEmailSetting(enabled)
                    view.showMessage(R.string.email_settings_updated)
                }, {
                    if (!isViewAttached) {
                        return@subscribe
                    }
                    view.hideLoading()
                    view.onEmailError()
                    // The bundle keeps the value the user asked for, so onRetry can resend exactly
                    // that value.
                    val b = Bundle()
                    b.putBoolean("PARAM_EMAIL_ON", enabled)
                    if (it is RetrofitException) {
                        handleApiError(it, b, "API_EMAIL_SETTING")
                    }
                })
        )
    }

    override fun updateSmsSetting(enabled: Boolean) {
        view.showLoading()
        compositeDisposable.add(
            dataManager.updateSettings(
                dataManager.userId,
                buildSmsParams(enabled)
            )
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    if (!isViewAttached) {
                        return@subscribe
                    }
                    view.hideLoading()
                    saveSmsSetting(enabled)
                    view.showMessage(R.string.sms_settings_updated)
                }, {
                    if (!isViewAttached) {
                        return@subscribe
                    }
                    view.hideLoading()
                    view.onSmsError()
                    val b = Bundle()
                    b.putBoolean("PARAM_SMS_ON", enabled)
                    if (it is RetrofitException) {
                        handleApiError(it, b, "API_SMS_SETTING")
                    }
                })
        )
    }

    /**
     * Booleans go over the wire as integers. For example, true gives {"email":1}.
     */
    fun buildEmailParams(enabled: Boolean): JsonObject {
        val params = JsonObject()
        params.addProperty("email", if (enabled) 1 else 0)
        return params
    }

    fun buildGroupStudyParams(enabled: Boolean): JsonObject {
        val params = JsonObject()
        params.addProperty("isGroupStudyEnabled", if (enabled) 1 else 0)
        return params
    }

    fun buildSmsParams(enabled: Boolean): JsonObject {
        val params = JsonObject()
        params.addProperty("sms", if (enabled) 1 else 0)
        return params
    }

    override val userType: Int
        get() = dataManager.userType

    /**
     * Stores the email choice as a YesNoInvalid value rather than a boolean.
     */
    fun saveEmailSetting(enabled: Boolean) {
        if (enabled) {
            dataManager.setEmailSetting(Constants.YesNoInvalid.YES.value)
        } else {
            dataManager.setEmailSetting(Constants.YesNoInvalid.NO.value)
        }
    }

    override fun setDeviceRegistered(registered: Boolean) {
        dataManager.isDeviceRegistered = registered
    }

    fun saveGroupStudySetting(enabled: Boolean) {
        if (enabled) {
            dataManager.setGroupStudySetting(Constants.YesNoInvalid.YES.value)
        } else {
            dataManager.setGroupStudySetting(Constants.YesNoInvalid.NO.value)
        }
    }

    override fun isDeviceRegistered(): Boolean {
        return dataManager.isDeviceRegistered
    }

    override fun updateGroupStudySetting(enabled: Boolean) {
        view.showLoading()
        compositeDisposable.add(
            dataManager.updateSettings(
                dataManager.userId,
                buildGroupStudyParams(enabled)
            )
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    if (!isViewAttached) {
                        return@subscribe
                    }
                    view.hideLoading()
                    // Saved only on success, which keeps isGroupStudyEnabled() in step with the
                    // server's last accepted value.
                    saveGroupStudySetting(enabled)
                    view.showMessage(R.string.settings_updated)
                }, {
                    if (!isViewAttached) {
                        return@subscribe
                    }
                    view.hideLoading()
                    view.onGroupStudyError()
                    val b = Bundle()
                    b.putBoolean("PARAM_GROUP_STUDY", enabled)
                    if (it is RetrofitException) {
                        handleApiError(it, b, "API_GROUP_STUDY_SETTING")
                    }
                })
        )
    }

    fun saveSmsSetting(enabled: Boolean) {
        if (enabled) {
            dataManager.setSmsSetting(Constants.YesNoInvalid.YES.value)
        } else {
            dataManager.setSmsSetting(Constants.YesNoInvalid.NO.value)
        }
    }

    /**
     * The tags must match the strings passed to handleApiError. The three setting tags call b!!,
     * so they require a non-null bundle. API_REMOVE_DEVICE needs no bundle, and unknown tags are
     * ignored.
     */
    override fun onRetry(b: Bundle?, tag: String?) {
        when (tag) {
            "API_EMAIL_SETTING" -> updateEmailSetting(b!!.getBoolean("PARAM_EMAIL_ON"))
            "API_REMOVE_DEVICE" -> removeDevice()
            "API_GROUP_STUDY_SETTING" -> updateGroupStudySetting(b!!.getBoolean("PARAM_GROUP_STUDY"))
            "API_SMS_SETTING" -> updateSmsSetting(b!!.getBoolean("PARAM_SMS_ON"))
        }
    }
}
