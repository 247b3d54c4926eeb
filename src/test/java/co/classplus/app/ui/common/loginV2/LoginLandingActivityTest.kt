/*
 * Signs in the way a person does, launching the splash and then the sign-in screen it starts, and
 * checks what the test application's API service and server hold afterwards. A known number leaves
 * a session and token. An unknown number leaves the server's message and no session. A blank
 * number leaves a field error and sends no request.
 */
package co.classplus.app.ui.common.loginV2

import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import co.classplus.app.TestClassplusApplication
import co.classplus.app.TestClassplusApplication.Companion.await
import co.classplus.app.ui.common.splash.KSplashActivity
import co.classplus.app.ui.common.view.LoadingButton
import co.jarvis.seth.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginLandingActivityTest {
    private val app = RuntimeEnvironment.getApplication() as TestClassplusApplication

    /** From the launcher, as a person signs in: the splash opens sign-in, the number is typed and sent. */
    private fun signIn(mobile: String): LoginLandingActivity {
        val splash = Robolectric.buildActivity(KSplashActivity::class.java).setup().get()
        // The splash decides where to go, so building sign-in from its started intent keeps that
        // routing under test.
        val login = Robolectric.buildActivity(LoginLandingActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        login.findViewById<EditText>(R.id.mobile_input).setText(mobile)
        login.findViewById<LoadingButton>(R.id.sign_in_button).performClick()
        return login
    }

    @Test
    fun knownNumberSavesTheSessionAndRoutesOn() {
        val login = signIn("9000000001")
        // Sign-in finishes only after the session is saved, so waiting on it orders the checks
        // after.
        await { login.isFinishing }
        val session = app.apiService.session!!
        assertEquals("Asha Verma", session["name"].asString)
        assertEquals(3, session["type"].asInt)
        // The saved token must be the one the server issued for the first session it recorded.
        assertEquals(app.server.data()["sessions"].asJsonArray[0].asJsonObject["token"].asString, app.apiService.authToken)
        // After sign-in the app routes back through the splash.
        assertEquals(KSplashActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun unknownNumberShowsTheServerMessageAndSavesNothing() {
        val login = signIn("9999999999")
        await { ShadowToast.getLatestToast() != null }
        assertEquals("No account is registered with the number 9999999999", ShadowToast.getTextOfLatestToast())
        assertFalse(app.apiService.hasSession())
        assertFalse(login.isFinishing)
        // The button is enabled again so the number can be sent once more.
        assertTrue(login.findViewById<LoadingButton>(R.id.sign_in_button).isEnabled)
    }

    @Test
    fun emptyNumberShowsTheFieldErrorAndSendsNothing() {
        // A number of a single space counts as no number.
        val login = signIn(" ")
        assertEquals(login.getString(R.string.enter_mobile_number), login.findViewById<EditText>(R.id.mobile_input).error)
        // No sessions entry at all shows that no request reached the server.
        assertNull(app.server.data()["sessions"])
    }
}
