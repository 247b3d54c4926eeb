/*
 * Tests the home dashboard fragment in Robolectric against the stub server, where the mobile
 * number used to sign in picks the role: 9000000001 gets the sub-admin layout, 9000000006 the
 * owner's and 9000000005 the faculty's. dashboard waits until the batches count is filled, taking
 * that as the sign that server data is on screen. pull fires the layout's own refresh listener,
 * and a refresh counts as finished once the indicator turns off. Other tests call showDashboard
 * with hand-built models, or feed activity results back to the home activity to check when a
 * refetch happens.
 */
package calsalor

import android.app.Activity
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.classplus.app.TestClassplusApplication
import co.classplus.app.TestClassplusApplication.Companion.await
import co.classplus.app.TestClassplusApplication.Companion.openHome
import co.classplus.app.data.model.calsalor.CalsaLorModel
import co.classplus.app.ui.common.userprofile.UserProfileActivity
import co.classplus.app.ui.tutor.smsrecharge.SmsRechargeActivity
import co.jarvis.seth.R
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
class CalsaLorFragmentTest {
    private val app = RuntimeEnvironment.getApplication() as TestClassplusApplication

    /** The tutor's home, with the dashboard the server computed on screen. */
    private fun dashboard(mobile: String): CalsaLorFragment {
        val home = openHome(mobile)
        val page = home.supportFragmentManager.findFragmentById(R.id.content_frame) as CalsaLorFragment
        // An empty batches count means the dashboard has not been filled from server data yet.
        // Other tests clear a field and wait for it to refill in the same way.
        await { page.binding.batchesCountText.text.isNotEmpty() }
        return page
    }

    private fun CalsaLorFragment.shown(view: View) = view.visibility == View.VISIBLE

    /** Pulls to refresh as a person does: the indicator shows, then the layout's listener runs. */
    private fun CalsaLorFragment.pull() {
        // Setting isRefreshing from code shows the indicator but does not call the refresh
        // listener. The private listener is therefore read by reflection and called directly.
        binding.swipeRefreshLayout.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(binding.swipeRefreshLayout) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun tutorSeesTheCountsTheServerComputed() {
        val page = dashboard("9000000001")
        with(page.binding) {
            assertEquals("Asha Verma", nameText.text.toString())
            // 33% matches 1 signed-up student out of 3.
            assertEquals(listOf("2", "3", "1", "33% students on app"),
                listOf(batchesCountText, studentsCountText, signedUpStudentsText, studentsOnAppText).map { it.text.toString() })
            assertEquals(listOf("2", "1", "4", "120", "650"),
                listOf(attendancesCountText, classesCountText, testsCountText, smsCountText, totalCoinsText).map { it.text.toString() })
            assertEquals("380 left", smsLeftText.text.toString())
            assertEquals("540 min left", liveCreditLeftText.text.toString())
        }
        // a sub-admin has full access, but the restricted section is hidden
        assertEquals(listOf(true, true, false, true), sections(page))
    }

    /**
     * Returns the visibility of the profile, full-access, restricted and SMS recharge sections, in
     * that order.
     */
    private fun sections(page: CalsaLorFragment) =
        with(page.binding) { listOf(profileLayout, fullAccessLayout, restrictedLayout, smsRechargeLayout).map { page.shown(it) } }

    @Test
    fun ownerSeesEverySection() {
        assertEquals(listOf(true, true, true, true), sections(dashboard("9000000006")))
    }

    @Test
    fun facultyHaveNoFullAccessAndNoRecharge() {
        val faculty = dashboard("9000000005")
        assertEquals(listOf(false, false, false, false), sections(faculty))
        // The faculty's live class panel has no click listener, so it cannot open a recharge.
        assertFalse(faculty.binding.liveClassLayout.hasOnClickListeners())
    }

    @Test
    fun trendArrowFollowsTheProjectedTrend() {
        val page = dashboard("9000000001")
        // Feeds a model straight to showDashboard, bypassing the server. It then reads the end
        // drawable, index 2 of the relative drawables, and the resource that drawable was made
        // from.
        val arrow = { trend: Int ->
            page.showDashboard(CalsaLorModel(CalsaLorModel.CalsaLor(students = 4, projectedTrend = trend, totalSMS = 10)))
            shadowOf(page.binding.projectedTrendView.compoundDrawablesRelative[2]).createdFromResId
        }
        assertEquals(R.drawable.ic_arrow_up_green, arrow(1))
        // Only the positive trend gets the up arrow: 0 and -1 both give the red down arrow.
        assertEquals(R.drawable.ic_arrow_down_red, arrow(0))
        assertEquals(R.drawable.ic_arrow_down_red, arrow(-1))
    }

    @Test
    fun pullToRefreshFetchesAgain() {
        val page = dashboard("9000000001")
        // Clearing the count first means the later "4" proves the refresh rewrote it.
        page.binding.testsCountText.text = ""
        page.pull()
        await { !page.binding.swipeRefreshLayout.isRefreshing }
        assertEquals("4", page.binding.testsCountText.text.toString())
    }

    @Test
    fun smsAndLivePanelsOpenRechargeAndASuccessfulOneRefetches() {
        val page = dashboard("9000000001")
        val home = page.requireActivity()
        page.binding.liveClassLayout.performClick()
        // The live panel starts the recharge for a result, with live set to true.
        assertEquals(true, shadowOf(home).nextStartedActivityForResult.intent.getBooleanExtra("live", false))
        page.binding.smsRechargeLayout.performClick()
        val recharge = shadowOf(home).nextStartedActivityForResult.intent
        assertEquals(SmsRechargeActivity::class.java.name, recharge.component!!.className)
        // Because the default here is true, reading false proves the SMS panel sets live to false.
        assertEquals(false, recharge.getBooleanExtra("live", true))

        page.binding.smsCountText.text = ""
        // A cancelled recharge leaves the cleared count empty, so no refetch ran. RESULT_OK
        // refetches and fills it again with 120.
        shadowOf(home).receiveResult(recharge, Activity.RESULT_CANCELED, null)
        assertEquals("", page.binding.smsCountText.text.toString())
        shadowOf(home).receiveResult(recharge, Activity.RESULT_OK, null)
        await { page.binding.smsCountText.text.isNotEmpty() }
        assertEquals("120", page.binding.smsCountText.text.toString())
    }

    @Test
    fun profileHeaderOpensTheTutorsProfile() {
        val page = dashboard("9000000001")
        page.binding.profileImage.performClick()
        val intent = shadowOf(page.requireActivity()).nextStartedActivity
        assertEquals(UserProfileActivity::class.java.name, intent.component!!.className)
        // Builds the profile screen from the started intent and waits until its profile has
        // loaded.
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, intent).setup().get()
        await { profile.profile != null }
        assertEquals("Asha Verma", profile.binding.nameText.text.toString())
        // The profile row opens the same profile screen as the image.
        page.binding.profileLayout.performClick()
        assertEquals(UserProfileActivity::class.java.name, shadowOf(page.requireActivity()).nextStartedActivity.component!!.className)
    }

    @Test
    fun failedFetchShowsTheErrorAndStopsRefreshing() {
        val page = dashboard("9000000001")
        // With the server stopped, the next fetch fails. No toast exists before the pull, so a
        // toast after it comes from the failure, and the indicator still turns off.
        app.server.stop()
        assertNull(ShadowToast.getTextOfLatestToast())
        page.pull()
        await { !page.binding.swipeRefreshLayout.isRefreshing }
        assert(ShadowToast.getTextOfLatestToast() != null)
    }
}
