package app.enums

import android.content.Context
import android.content.Intent
import app.drawer.DrawerBaseActivity
import app.kyc.survey.SurveyActivity
import app.tests.list.TestsActivity
import co.classplus.app.ui.common.batchdetails.BatchDetailsActivity
import co.classplus.app.data.model.common.deeplink.DeeplinkModel
import co.classplus.app.data.model.wellenia.revampModels.RecentCourseInfoCardModel
import co.classplus.app.ui.common.videostore.batchdetail.CheckoutSummaryActivity
import co.classplus.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.classplus.app.ui.common.videostore.batchdetail.ContentActivity
import co.classplus.app.ui.common.loginV2.LoginLandingActivity
import co.classplus.app.ui.tutor.batchdetails.settings.BatchSettingsActivity
import co.classplus.app.ui.common.userprofile.UserProfileActivity
import co.classplus.app.ui.student.cms.web.CMSWebviewActivity
import co.classplus.app.ui.tutor.feemanagement.PaymentsActivity
import co.classplus.app.ui.tutor.smsrecharge.SmsRechargeActivity
import com.google.gson.Gson
import live.player.LiveSessionActivity

/** Opens the screen that a deeplink's `screen` names, with its parameters. */
object DeeplinkNavigator {
    /**
     * A deeplink's screen is upper-cased before lookup, so every key here must be upper case.
     * Links must send the value (UTIL_LOGIN_REGISTRATION), not the constant's name.
     */
    const val LOGIN_REGISTRATION = "UTIL_LOGIN_REGISTRATION"
    const val PAYMENTS = "PAYMENTS"
    const val SMS_RECHARGE = "SMS_RECHARGE"
    const val SURVEY = "SURVEY"
    const val SETTINGS = "SETTINGS"
    const val BATCH_DETAILS = "BATCH_DETAILS"
    const val BATCH_SETTINGS = "BATCH_SETTINGS"
    // User profile: a user's profile (the user's id in paramOne, else the signed-in user's) and a web page (its address in paramOne)
    const val USER_PROFILE = "USER_PROFILE"
    const val WEBVIEW = "WEBVIEW"

    /** A store course's details: paramOne its id, paramTwo its name. */
    const val COURSE_DETAILS = "COURSE_DETAILS"

    /** A live class to join or take live: paramOne its id. */
    const val AGORA_LIVE = "AGORA_LIVE"
    /**
     * Not const: it takes Constants.TestScreen's value when this object is initialised. It must
     * also be upper case to match.
     */
    val TEST_LISTING_SCREEN = Constants.TestScreen.TEST_LISTING_SCREEN.value

    /** The content list and folders. */
    const val CONTENT_LIST = "CONTENT_LIST"

    /** A course's checkout: paramOne its id, paramFour the course as JSON (its name, amount and coupon). */
    const val PAYMENT_CHECKOUT = "PAYMENT_CHECKOUT"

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
        // batch settings: the batch code in paramOne
        BATCH_SETTINGS to { context, deeplink -> BatchSettingsActivity.createIntent(context, deeplink.paramOne) },
        // User profile
        USER_PROFILE to { context, deeplink -> UserProfileActivity.createIntent(context, deeplink.paramOne?.toIntOrNull()) },
        WEBVIEW to { context, deeplink -> Intent(context, CMSWebviewActivity::class.java).putExtra("PARAM_CMS_URL", deeplink.paramOne) },
        COURSE_DETAILS to { context, deeplink ->
            Intent(context, OnlineBatchDetailActivity::class.java)
                .putExtra("PARAM_COURSE_ID", deeplink.paramOne?.toIntOrNull() ?: -1)
                .putExtra("PARAM_COURSE_NAME", deeplink.paramTwo)
        },
        // the live class's player and polls: its id in paramOne
        AGORA_LIVE to { context, deeplink -> LiveSessionActivity.createIntent(context, deeplink.paramOne) },
        // tests: paramOne is the batch's code
        TEST_LISTING_SCREEN to { context, deeplink -> TestsActivity.createIntent(context, deeplink.paramOne) },
        // content list: the org's folders and content; a folder's id in paramOne opens it
        CONTENT_LIST to { context, deeplink ->
            Intent(context, ContentActivity::class.java).putExtra("PARAM_FOLDER_ID", deeplink.paramOne?.toIntOrNull() ?: -1)
        },
        PAYMENT_CHECKOUT to { context, deeplink ->
            val course = Gson().fromJson(deeplink.paramFour, RecentCourseInfoCardModel::class.java)
            // A null paramFour gives a null course, so name, amount and coupon go in as null. A
            // missing or non-numeric paramOne becomes id -1. The amount uses the device locale,
            // e.g. 1500 gives ₹1,500.00. The coupon is sent only when isCouponApplied is 1.
            Intent(context, CheckoutSummaryActivity::class.java)
                .putExtra("PARAM_COURSE_ID", deeplink.paramOne?.toIntOrNull() ?: -1)
                .putExtra("PARAM_COURSE_NAME", course?.courseName)
                .putExtra("PARAM_AMOUNT", course?.currentAmount?.let { String.format("\u20b9%,.2f", it.toDouble()) })
                .putExtra("PARAM_COUPON", course?.couponCode.takeIf { course?.isCouponApplied == 1 })
        }
    )

    /** The intent for the deeplink's screen, or null when no screen has that name. */
    fun getDeeplinkIntent(context: Context, deeplink: DeeplinkModel): Intent? =
        deeplink.screen?.let { screens[it.uppercase()] }?.invoke(context, deeplink)

    /** Opens the deeplink's screen; from the home screen, its drawer's own actions check the role first. */
    fun navigate(context: Context, deeplink: DeeplinkModel, role: Int? = null) {
        // Only the drawer's home screen opens payments and SMS recharge through its own actions.
        // Any other context starts the mapped intent.
        val home = context as? DrawerBaseActivity
        when {
            // This match is case-sensitive, unlike the upper-cased lookup. A lower-case "payments"
            // from home therefore skips the drawer and opens PaymentsActivity through the map.
            home != null && deeplink.screen == PAYMENTS -> home.openPayments()
            home != null && deeplink.screen == SMS_RECHARGE -> home.openSmsRecharge()
            else -> getDeeplinkIntent(context, deeplink)?.let { context.startActivity(it) }
        }
    }
}
