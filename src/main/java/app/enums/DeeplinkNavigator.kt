package app.enums

import android.content.Context
import android.content.Intent
import app.drawer.DrawerBaseActivity
import app.kyc.survey.SurveyActivity
import app.tests.list.TestsActivity
import co.classplus.app.ui.common.batchdetails.BatchDetailsActivity
import co.classplus.app.data.model.common.deeplink.DeeplinkModel
import co.classplus.app.ui.common.loginV2.LoginLandingActivity
import co.classplus.app.ui.tutor.feemanagement.PaymentsActivity
import co.classplus.app.ui.tutor.smsrecharge.SmsRechargeActivity

/** Opens the screen that a deeplink's `screen` names, with its parameters. */
object DeeplinkNavigator {
    const val LOGIN_REGISTRATION = "UTIL_LOGIN_REGISTRATION"
    const val PAYMENTS = "PAYMENTS"
    const val SMS_RECHARGE = "SMS_RECHARGE"
    const val SURVEY = "SURVEY"
    const val SETTINGS = "SETTINGS"
    const val BATCH_DETAILS = "BATCH_DETAILS"
    val TEST_LISTING_SCREEN = Constants.TestScreen.TEST_LISTING_SCREEN.value

    /** Each screen by its name, and the intent that opens it. */
    private val screens = hashMapOf<String, (Context, DeeplinkModel) -> Intent>(
        LOGIN_REGISTRATION to { context, deeplink ->
            LoginLandingActivity.createIntent(context).putExtra(LoginLandingActivity.PARAM_LEVEL, deeplink.paramOne)
        },
        PAYMENTS to { context, _ -> Intent(context, PaymentsActivity::class.java) },
        SMS_RECHARGE to { context, _ -> Intent(context, SmsRechargeActivity::class.java) },
        SURVEY to { context, deeplink -> SurveyActivity.createIntent(context, deeplink.paramOne) },
        SETTINGS to { context, _ -> Intent(context, settings.SettingsActivity::class.java) },
        // batch details: paramOne is the batch's code
        BATCH_DETAILS to { context, deeplink -> BatchDetailsActivity.createIntent(context, deeplink.paramOne) },
        // tests: paramOne is the batch's code
        TEST_LISTING_SCREEN to { context, deeplink -> TestsActivity.createIntent(context, deeplink.paramOne) }
    )

    /** The intent for the deeplink's screen, or null when no screen has that name. */
    fun getDeeplinkIntent(context: Context, deeplink: DeeplinkModel): Intent? =
        deeplink.screen?.let { screens[it.uppercase()] }?.invoke(context, deeplink)

    /** Opens the deeplink's screen; from the home screen, its drawer's own actions check the role first. */
    fun navigate(context: Context, deeplink: DeeplinkModel, role: Int? = null) {
        val home = context as? DrawerBaseActivity
        when {
            home != null && deeplink.screen == PAYMENTS -> home.openPayments()
            home != null && deeplink.screen == SMS_RECHARGE -> home.openSmsRecharge()
            else -> getDeeplinkIntent(context, deeplink)?.let { context.startActivity(it) }
        }
    }

    fun openDeeplink(context: Context, deeplink: DeeplinkModel, role: Int? = null) = navigate(context, deeplink, role)
}
