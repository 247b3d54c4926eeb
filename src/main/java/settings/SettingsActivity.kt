package settings

import android.os.Bundle
import android.view.View
import co.classplus.app.ClassplusApplication
import co.classplus.app.ui.base.BaseAppActivity
import co.jarvis.seth.R
import co.jarvis.seth.databinding.ActivitySettingsBinding
import settings.presenter.SettingsContract
import settings.presenter.SettingsView
import javax.inject.Inject

/**
 * The notification settings (deeplink screen SETTINGS): the email, SMS and group study switches as
 * the saved settings say, each sent to the server when the person turns it, and the action that
 * removes this device from the user's notifications. A failed change offers a retry.
 */
class SettingsActivity : BaseAppActivity(), SettingsView {

    @Inject
    lateinit var presenter: SettingsContract<SettingsView>
    private lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.notification_settings)
        (application as ClassplusApplication).appComponent.inject(this)
        // The presenter field is set only by the inject call above; touching it earlier throws
        // UninitializedPropertyAccessException.
        presenter.attachView(this)
        // These are click listeners, not checked-change ones: showSettings sets isChecked in code,
        // which fires no click and so sends no update.
        binding.emailSwitch.setOnClickListener { presenter.updateEmailSetting(binding.emailSwitch.isChecked) }
        binding.smsSwitch.setOnClickListener { presenter.updateSmsSetting(binding.smsSwitch.isChecked) }
        binding.groupStudySwitch.setOnClickListener { presenter.updateGroupStudySetting(binding.groupStudySwitch.isChecked) }
        binding.removeDeviceButton.setOnClickListener { presenter.removeDevice() }
        showSettings()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    /** The switches and the device action as the saved settings say. */
    private fun showSettings() {
        binding.emailSwitch.isChecked = presenter.isEmailEnabled()
        binding.smsSwitch.isChecked = presenter.isSmsEnabled()
        binding.groupStudySwitch.isChecked = presenter.isGroupStudyEnabled()
        binding.removeDeviceButton.isEnabled = presenter.isDeviceRegistered()
    }

    override fun showMessage(resId: Int) {
        showToast(resId)
        // The switches are redrawn from the saved settings after every message.
        showSettings()
    }

    /**
     * The switch goes back to whatever the saved setting says.
     */
    override fun onEmailError() = showSettings()

    override fun onSmsError() = showSettings()

    override fun onGroupStudyError() = showSettings()

    override fun onDeviceRemoved() {
        // Marked unregistered first, so the redraw disables the remove button.
        presenter.setDeviceRegistered(false)
        showSettings()
        showToast(R.string.device_removed)
    }

    override fun showRetry(message: String?, retry: () -> Unit) {
        showErrorMessage(message)
        binding.retryButton.visibility = View.VISIBLE
        binding.retryButton.setOnClickListener {
            // The listener is replaced on every call, so only the latest retry runs; the button
            // hides before it does.
            it.visibility = View.GONE
            retry()
        }
    }
}
