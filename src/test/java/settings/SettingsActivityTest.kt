/*
 * Robolectric tests of the notification settings screen, reached through the home drawer. They
 * check the three switches against the user's stored record, the changes that the server stores,
 * removing the device, and the retry after a failed change. click waits until the screen stops
 * loading before a test reads the toast or the server's data. stored reads the server's copy of
 * the user's record to see what was sent.
 */
package settings

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.TestClassplusApplication
import co.classplus.app.TestClassplusApplication.Companion.await
import co.classplus.app.TestClassplusApplication.Companion.openHome
import co.jarvis.seth.R
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication() as TestClassplusApplication

    /** Signed in, the drawer's "Notification settings" option opens the screen. */
    private fun openSettings(mobile: String): SettingsActivity {
        val home = openHome(mobile)
        val menu = home.findViewById<RecyclerView>(R.id.drawer_recycler)
        // The drawer list gets a size and a layout by hand; without them it has no child views to
        // click.
        menu.measure(0, 0)
        menu.layout(0, 0, 800, 2000)
        (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.first { it.text == "Notification settings" }.performClick()
        // The screen is built from the intent that the drawer click started.
        return Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    private fun SettingsActivity.switches() =
        listOf(R.id.email_switch, R.id.sms_switch, R.id.group_study_switch).map { findViewById<SwitchCompat>(it).isChecked }

    private fun SettingsActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        await { !isLoading() }
    }

    /**
     * data() answers a deep copy, so reading it cannot change what the server holds.
     */
    private fun stored(id: Int): JsonObject =
        app.server.data().getAsJsonArray("users").map { it.asJsonObject }.first { it["id"].asInt == id }

    @Test
    fun theSwitchesShowTheSavedSettings() {
        val settings = openSettings("9000000001")
        // The order follows switches(): email, SMS, group study.
        assertEquals(listOf(true, false, true), settings.switches())
        assertEquals(true, settings.findViewById<View>(R.id.remove_device_button).isEnabled)
    }

    @Test
    fun aTurnedSwitchIsStoredAndShownAfterSigningInAgain() {
        var settings = openSettings("9000000001")
        settings.click(R.id.email_switch)
        assertEquals(settings.getString(R.string.email_settings_updated), ShadowToast.getTextOfLatestToast())
        settings.click(R.id.sms_switch)
        assertEquals(settings.getString(R.string.sms_settings_updated), ShadowToast.getTextOfLatestToast())
        // The server merges each sent key into the stored settings, so the unchanged group-study
        // value stays 1.
        assertEquals("""{"email":0,"sms":1,"isGroupStudyEnabled":1}""", stored(101)["settings"].toString())
        assertEquals(listOf(false, true, true), settings.switches())
        // signed in again, the session holds the settings as the server stored them
        app.apiService.saveSession(app.apiService.login(JsonObject().apply { addProperty("mobile", "9000000001") })
            .blockingFirst().getAsJsonObject("data"))
        settings = Robolectric.buildActivity(SettingsActivity::class.java, settings.intent).setup().get()
        assertEquals(listOf(false, true, true), settings.switches())
    }

    @Test
    fun removingTheDeviceSendsItsToken() {
        val settings = openSettings("9000000001")
        settings.click(R.id.remove_device_button)
        // The server removes "deviceToken" only when the sent token equals the stored one, so null
        // shows that the app sent its own token.
        assertNull(stored(101)["deviceToken"])
        assertEquals(settings.getString(R.string.device_removed), ShadowToast.getTextOfLatestToast())
        assertFalse(settings.findViewById<View>(R.id.remove_device_button).isEnabled)
    }

    @Test
    fun withNoDeviceTokenNothingIsSent() {
        val settings = openSettings("9000000002")
        assertFalse(settings.findViewById<View>(R.id.remove_device_button).isEnabled)
        // The presenter is called directly because the button is disabled. The half-second wait
        // gives any request or toast time to appear.
        settings.presenter.removeDevice()
        val end = System.currentTimeMillis() + 500
        await { System.currentTimeMillis() > end }
        assertNull(ShadowToast.getLatestToast())
        assertFalse(settings.isLoading())
        assertEquals(View.GONE, settings.findViewById<View>(R.id.retry_button).visibility)
    }

    @Test
    fun aFailedChangeShowsTheSavedValueAndItsRetrySendsItAgain() {
        val settings = openSettings("9000000001")
        val session = app.apiService.session!!
        // The server knows no session with the "expired" token, so it answers 401 with "Please
        // sign in again".
        app.apiService.saveSession(session.deepCopy().apply { addProperty("token", "expired") })
        settings.click(R.id.group_study_switch)
        assertEquals("Please sign in again", ShadowToast.getTextOfLatestToast())
        // After the failure, the switch goes back to the saved value.
        assertEquals(listOf(true, false, true), settings.switches())
        val retry = settings.findViewById<View>(R.id.retry_button)
        assertEquals(View.VISIBLE, retry.visibility)
        // The valid session is put back, so the retry succeeds and stores the change.
        app.apiService.saveSession(session)
        settings.click(R.id.retry_button)
        assertEquals(0, stored(101)["settings"].asJsonObject["isGroupStudyEnabled"].asInt)
        assertEquals(listOf(true, false, false), settings.switches())
        assertEquals(View.GONE, retry.visibility)
    }
}
