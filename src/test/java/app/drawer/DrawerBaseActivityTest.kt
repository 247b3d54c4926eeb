/*
 * Robolectric checks of the home screen's drawer for each kind of account. Each test opens home
 * through openHome with one seeded mobile number and reads the header texts, the visibility of
 * views, the watermark identity and the intents the screen starts. The text helper reads a view's
 * text. The shown helper checks only whether the view itself is VISIBLE, so hidden parents are not
 * taken into account. Taps go through performClick, and their results are read from the shadow
 * activity's next started intent, which removes that intent from the queue, so each started
 * activity can be read only once per test.
 */
package app.drawer

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import app.enums.ImageLoader
import co.classplus.app.TestClassplusApplication
import co.classplus.app.TestClassplusApplication.Companion.openHome
import co.classplus.app.ui.common.loginV2.LoginLandingActivity
import co.classplus.app.ui.common.offline.player.ExoPlayerActivity
import co.classplus.app.ui.tutor.feemanagement.PaymentsActivity
import co.classplus.app.utils.RevolveTextView
import co.jarvis.seth.R
import i8.BaseHomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class DrawerBaseActivityTest {
    /**
     * The running application is the test one; the parent test reads the recorded state of the
     * stub API it carries.
     */
    private val app = RuntimeEnvironment.getApplication() as TestClassplusApplication

    private fun BaseHomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun BaseHomeActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun tutorHeaderShowsSubAdminPremiumAndShare() {
        val home = openHome("9000000001")
        assertEquals("Asha Verma", home.text(R.id.name_text))
        assertEquals("Physics tutor", home.text(R.id.bio_text))
        assertEquals("Sub-admin", home.text(R.id.sub_admin_text))
        assertEquals("31 Mar 2027", home.text(R.id.premium_expiry_text))
        // The visibility list lines up with the id list by position: premium and share are shown,
        // while upgrade, rate and add-child are hidden.
        assertEquals(listOf(true, false, true, false, false),
            listOf(R.id.premium_layout, R.id.upgrade_button, R.id.share_button, R.id.rate_button, R.id.add_child_button).map { home.shown(it) })
        // The watermark identity is the header name and the mobile, joined by a colon.
        assertEquals("Asha Verma:9000000001", RevolveTextView.currentIdentity)
        assertTrue(ExoPlayerActivity.isWatermarkEnabled)

        // Sharing starts an intent whose data string is the store listing for the app's package
        // id, so it is read straight from the next started activity.
        home.findViewById<View>(R.id.share_button).performClick()
        assertEquals("https://play.google.com/store/apps/details?id=co.jarvis.seth",
            shadowOf(home).nextStartedActivity.dataString)
    }

    @Test
    fun facultyHasNoPremiumAndIsAskedForTheOrgTerms() {
        val home = openHome("9000000005")
        assertEquals(listOf(false, false, false),
            listOf(R.id.premium_layout, R.id.upgrade_button, R.id.share_button).map { home.shown(it) })
        // No tap is made here: the dialog asking this account to accept the terms is already up
        // once home has opened.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(home.getString(R.string.accept_terms_and_conditions), shadowOf(dialog).message)
    }

    @Test
    fun studentHeaderAndAWatermarkNameCutToTenCharacters() {
        val home = openHome("9000000002")
        assertEquals("Rohan Gupta", home.text(R.id.name_text))
        assertEquals("Class 12 student", home.text(R.id.bio_text))
        assertEquals(listOf(false, false), listOf(R.id.premium_layout, R.id.upgrade_button).map { home.shown(it) })
        // The name is cut to its first ten characters before the colon, so this eleven-character
        // name loses its last letter while the mobile stays whole.
        assertEquals("Rohan Gupt:9000000002", RevolveTextView.currentIdentity)
    }

    @Test
    fun parentSwitchesToTheOtherChild() {
        val home = openHome("9000000003")
        assertTrue(home.shown(R.id.add_child_button))
        assertEquals("Currently viewing Rohan Gupta", home.text(R.id.bio_text))
        // The child image holds an initials drawable built from the viewed child's name: a
        // two-word name gives two capitals.
        assertEquals("RG", (home.findViewById<ImageView>(R.id.parent_child_image).drawable as ImageLoader.InitialsDrawable).text)

        home.findViewById<View>(R.id.add_child_button).performClick()
        // Idling the main looper runs the posted fragment transaction; without it
        // findFragmentByTag would return null and the cast would fail.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val selector = home.supportFragmentManager.findFragmentByTag(ChildSelectorFragment.tag()) as ChildSelectorFragment
        val children = selector.requireView().findViewById<android.view.ViewGroup>(R.id.children_list)
        (0 until children.childCount).map { children.getChildAt(it) as TextView }.first { it.text == "Tara Shah" }.performClick()
        // Tapping the other child records that child's id on the stub API and then sends the app
        // to the login landing screen.
        assertEquals(202, app.apiService.selectedStudentId)
        assertEquals(LoginLandingActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun guestGetsSignUpAndRate() {
        val home = openHome("9000000004")
        assertEquals(listOf(true, true, false),
            listOf(R.id.guest_layout, R.id.rate_button, R.id.share_button).map { home.shown(it) })
        home.findViewById<View>(R.id.guest_signup_button).performClick()
        val next = shadowOf(home).nextStartedActivity
        assertEquals(LoginLandingActivity::class.java.name, next.component!!.className)
        // Sign-up passes the level extra as "level_0" to the login landing screen.
        assertEquals("level_0", next.getStringExtra(LoginLandingActivity.PARAM_LEVEL))
    }

    @Test
    fun drawerOptionIsTrackedAndOpensItsScreen() {
        val home = openHome("9000000001")
        val menu = home.findViewById<RecyclerView>(R.id.drawer_recycler)
        // measure(0, 0) passes UNSPECIFIED specs, and layout then gives the list 800 by 2000
        // pixels. Until it is laid out, the list has no child rows to search.
        menu.measure(0, 0)
        menu.layout(0, 0, 800, 2000)
        (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.first { it.text == "Payments" }.performClick()
        val next: Intent = shadowOf(home).nextStartedActivity
        assertEquals(PaymentsActivity::class.java.name, next.component!!.className)
        // The analytics event is read back from the log under the analytics tag. Its message has
        // to start with the event name and carry the tab that was tapped.
        assertTrue(ShadowLog.getLogsForTag(Analytics.TAG).any {
            it.msg.startsWith("sidepanel_particular_tab_click") && it.msg.contains("tab_name=Payments")
        })
    }
}
