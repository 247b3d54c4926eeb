/*
 * Robolectric tests of a user profile's performance tab and its two assignment tabs, driven the
 * way a person uses them. Each test opens a profile by mobile number. It moves the pager to a tab
 * and waits for the page's swipe refresh to stop. It then reads the list's row names, pulls to
 * refresh, or opens the filter sheet, changes it and applies it. The expected names come from the
 * data that the test application's server holds. submittedSince recomputes that list from the
 * server's data, so the date presets can be checked against today's date.
 */
package performance.ui

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.classplus.app.TestClassplusApplication
import co.classplus.app.TestClassplusApplication.Companion.await
import co.classplus.app.ui.common.userprofile.UserProfileActivity
import co.classplus.app.ui.common.userprofile.UserProfileActivityTest.Companion.openProfile
import co.classplus.app.ui.common.userprofile.UserProfileActivityTest.Companion.rows
import co.classplus.app.ui.common.userprofile.UserProfileActivityTest.Companion.text
import co.classplus.app.ui.student.cms.web.CMSWebviewActivity
import co.jarvis.seth.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import rb.DatePickerFragment
import ui.profile.assignment.AssignmentFilterFragment
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ProfileTabsTest {
    private val app = RuntimeEnvironment.getApplication() as TestClassplusApplication

    /** The profile's page at that position, once its list is in. */
    private fun UserProfileActivity.tab(position: Int): Fragment {
        binding.pager.currentItem = position
        // FragmentPagerAdapter tags its pages "android:switcher:<pager id>:<position>", so the
        // lookup finds the page only after the pager has made it; the !! fails the test otherwise.
        val page = supportFragmentManager.findFragmentByTag("android:switcher:${R.id.pager}:$position")!!
        // A page's list is complete only once its first load ends, and the refresh indicator shows
        // that.
        await { !page.swipe().isRefreshing }
        return page
    }

    private fun Fragment.swipe() = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)

    /**
     * The performance page and the assignment pages use different recycler ids, and different
     * empty-state title ids below.
     */
    private fun Fragment.list() = requireView().findViewById<RecyclerView>(if (this is PerformanceFragment) R.id.recycler else R.id.assignment_recycler)

    /**
     * Row 0 is the filter header (sheet clicks its filter_text), so the names start at row 1.
     */
    private fun Fragment.names() = list().rows().drop(1).map { it.text(R.id.name_text) }

    private fun Fragment.emptyText() = requireView().findViewById<View>(R.id.empty_state)
        .text(if (this is PerformanceFragment) R.id.title else R.id.empty_text)

    /** Pulls to refresh as a person does, and waits for the answer. */
    private fun Fragment.pull() {
        // Refreshing is set first because calling the listener alone does not show the indicator,
        // and the await below would then pass before the answer arrives. The listener is read by
        // reflection because SwipeRefreshLayout offers no public way to fire it.
        swipe().isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe()) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        await { !swipe().isRefreshing }
    }

    /** The filter sheet, from the list's filter header. */
    private fun Fragment.sheet(): BottomSheetDialog {
        // The header row's filter text opens the sheet as a dialog, so the latest dialog is that
        // sheet.
        list().rows()[0].findViewById<View>(R.id.filter_text).performClick()
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    /**
     * Each row of the sheet's list is a CheckBox; first throws when no box has that text.
     */
    private fun BottomSheetDialog.tick(list: Int, name: String) =
        findViewById<RecyclerView>(list)!!.rows().map { it as CheckBox }.first { it.text == name }.performClick()

    private fun BottomSheetDialog.apply(page: Fragment) {
        // Applying refetches the page, so the wait lets the next read see the filtered list.
        findViewById<View>(R.id.btn_apply_payment_filter)!!.performClick()
        await { !page.swipe().isRefreshing }
    }

    /** The latest date picker's pick, as a person makes it. */
    private fun UserProfileActivity.pick(year: Int, month: Int, day: Int) {
        // The pickers open after the radio click has been handled, and a second one opens when the
        // first closes, so the wait takes the last one still showing.
        await { supportFragmentManager.fragments.any { it is DatePickerFragment && it.dialog?.isShowing == true } }
        val dialog = supportFragmentManager.fragments.filterIsInstance<DatePickerFragment>().last { it.dialog?.isShowing == true }.dialog as DatePickerDialog
        // DatePickerDialog counts months from zero, so month 10 is the eleventh month.
        dialog.updateDate(year, month, day)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { !dialog.isShowing }
    }

    /** The names of the student's submitted tests from days back on, the latest first, as the server holds them. */
    private fun submittedSince(days: Int): List<String> {
        // yyyy-MM-dd strings sort in date order, so the string comparison with each test's "date"
        // works. With days = 7, a test dated exactly seven days back is kept, because >= includes
        // it.
        val start = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -days) }.time)
        // The server keys "marks" by user id, so this keeps the tests that user 201 has marks in.
        // It sorts them latest first, as the server's rows are sorted.
        return app.server.data().getAsJsonArray("assignments").map { it.asJsonObject }
            .filter { it.getAsJsonObject("marks")?.has("201") == true && it.get("date").asString >= start }
            .sortedByDescending { it.get("date").asString }.map { it.get("name").asString }
    }

    /**
     * This student's submitted tests, latest first, as the performance tab and the submitted
     * assignments tab show them with no filter.
     */
    private val submitted = listOf("Units and Measurement", "Kinematics", "Laws of Motion", "Work and Energy", "Gravitation essay")

    @Test
    fun performanceListsTheMarksOpensSolutionsAndRefreshes() {
        val profile = openProfile("9000000002")
        val page = profile.tab(2)
        assertEquals(submitted, page.names())
        // rows[2] is the second test ("Kinematics"), because row 0 is the header.
        assertEquals("42/50", page.list().rows()[2].text(R.id.marks_text))
        val rows = page.list().rows()
        rows[2].performClick()
        // nextStartedActivity takes the started intent off the queue, so the later null check sees
        // only the clicks that follow.
        val solution = shadowOf(profile).nextStartedActivity
        assertEquals(CMSWebviewActivity::class.java.name to "https://tests.example.com/1/solution",
            solution.component!!.className to solution.getStringExtra("PARAM_CMS_URL"))
        rows[3].performClick() // offline
        rows[1].performClick() // no solution
        assertNull(shadowOf(profile).nextStartedActivity)
        (page.list().adapter as PerformanceAdapter).clear()
        // The adapter is emptied first, so the names after the pull must come from the refetch.
        page.pull()
        assertEquals(submitted, page.names())
    }

    @Test
    fun assignmentsPageToTheEndRefreshAndOpenTheirDeeplinks() {
        val profile = openProfile("9000000002")
        // Tab 3 lists the submitted assignments and tab 4 the pending ones.
        val done = profile.tab(3)
        assertEquals(submitted, done.names())
        val pending = profile.tab(4)
        assertEquals(listOf("Rotational Motion", "Vectors"), pending.names())
        assertEquals("Not submitted", pending.list().rows()[1].text(R.id.marks_text))
        pending.list().rows()[1].performClick()
        // The row's deeplink URL reaches the web view as PARAM_CMS_URL.
        assertEquals("https://tests.example.com/6", shadowOf(profile).nextStartedActivity.getStringExtra("PARAM_CMS_URL"))
        done.pull()
        assertEquals(submitted, done.names())
    }

    @Test
    fun theFilterSheetRefetchesWithItsBatchesCoursesTestTypesAndCustomDates() {
        val profile = openProfile("9000000002")
        val page = profile.tab(2)
        var sheet = page.sheet()
        // The course and batch lists of the sheet load from the server, so ticking waits until
        // both hold their two rows.
        await { sheet.findViewById<RecyclerView>(R.id.rv_courses)!!.rows().size == 2 && sheet.findViewById<RecyclerView>(R.id.rv_Batches)!!.rows().size == 2 }
        sheet.tick(R.id.rv_Batches, "Physics XI")
        sheet.apply(page)
        // The Physics XI batch holds one submitted test.
        assertEquals(listOf("Units and Measurement"), page.names())
        sheet = page.sheet()
        // A reopened sheet still shows the applied batch.
        assertEquals("1 selected", sheet.findViewById<android.widget.TextView>(R.id.tv_batches_count)!!.text.toString())
        // Clear all drops the batch, so only the course and the offline test type filter the next
        // fetch.
        sheet.findViewById<View>(R.id.tv_clear_all_button)!!.performClick()
        sheet.tick(R.id.rv_courses, "Board Physics")
        sheet.findViewById<View>(R.id.chk_offlinetest)!!.performClick()
        sheet.apply(page)
        assertEquals(listOf("Laws of Motion"), page.names())

        val assignments = profile.tab(3) as AssignmentFilterFragment
        sheet = assignments.sheet()
        // The custom-date option opens a start picker and then an end picker. The page refetches
        // after the second pick without an apply, so the wait below lasts until the names change.
        sheet.findViewById<View>(R.id.radio_btn_three)!!.performClick()
        profile.pick(2026, 10, 1)
        profile.pick(2026, 11, 5)
        await { !assignments.swipe().isRefreshing && assignments.names() != submitted }
        assertEquals(listOf("Laws of Motion", "Work and Energy"), assignments.names())
    }

    @Test
    fun aSheetClosedWithoutApplyLeavesTheAppliedFilters() {
        val profile = openProfile("9000000002")
        val page = profile.tab(2)
        var sheet = page.sheet()
        await { sheet.findViewById<RecyclerView>(R.id.rv_Batches)!!.rows().size == 2 }
        sheet.tick(R.id.rv_Batches, "Physics XII")
        sheet.apply(page)
        val physics12 = listOf("Kinematics", "Laws of Motion", "Work and Energy", "Gravitation essay")
        assertEquals(physics12, page.names())
        sheet = page.sheet()
        sheet.findViewById<View>(R.id.chk_offlinetest)!!.performClick()
        sheet.findViewById<View>(R.id.radio_btn_one)!!.performClick()
        // Cancelling drops the unapplied offline-test and 7-day choices. Idling the main looper
        // lets the dismissal finish before the sheet is reopened.
        sheet.cancel()
        shadowOf(Looper.getMainLooper()).idle()
        sheet = page.sheet()
        assertFalse(sheet.findViewById<CheckBox>(R.id.chk_offlinetest)!!.isChecked)
        sheet.apply(page)
        // Applying the reopened sheet sends only the Physics XII filter that was applied before.
        assertEquals(physics12, page.names())
    }

    @Test
    fun datePresetsStartThatManyDaysBack() {
        val profile = openProfile("9000000002")
        for (page in listOf(profile.tab(2), profile.tab(3))) {
            // Each preset starts that many days before today, and submittedSince gives the list it
            // must produce.
            for ((radio, days) in listOf(R.id.radio_btn_one to 7, R.id.radio_btn_two to 14, R.id.radio_btn_1_month to 30, R.id.radio_btn_3_months to 90)) {
                val sheet = page.sheet()
                sheet.findViewById<RadioButton>(radio)!!.performClick()
                sheet.apply(page)
                assertEquals(submittedSince(days), page.names())
            }
        }
    }

    @Test
    fun emptyTextsFollowTheTabAndTheFilters() {
        val student = openProfile("9000000002")
        val performance = student.tab(2) as PerformanceFragment
        // The empty states are shown directly, because this student has tests; the texts name the
        // profile's user.
        performance.showEmptyState()
        assertEquals("Rohan Gupta has not attempted any test yet", performance.emptyText())
        val done = student.tab(3) as AssignmentFilterFragment
        done.showNoMoreData()
        assertEquals("Rohan Gupta has not submitted any assignment", done.emptyText())
        val pending = student.tab(4) as AssignmentFilterFragment
        pending.showNoMoreData()
        assertEquals("No assignments pending", pending.emptyText())
        val sheet = pending.sheet()
        sheet.tick(R.id.rv_Batches, "Physics XII")
        sheet.findViewById<View>(R.id.chk_offlinetest)!!.performClick()
        sheet.apply(pending)
        // An empty result under filters gives the filter text instead of the tab's own.
        assertEquals("Your filters returned no results", pending.emptyText())
        // The list stays visible with the empty state, which keeps the header row and its filter
        // reachable.
        assertEquals(listOf(View.VISIBLE, View.VISIBLE), listOf(pending.list().visibility, pending.requireView().findViewById<View>(R.id.empty_state).visibility))
        pending.pull()
        // After the pull, the pending tab lists both pending tests again.
        assertEquals(listOf("Rotational Motion", "Vectors"), pending.names())
    }

    @Test
    fun aParentsEmptyTextsSpeakOfTheWard() {
        // This number opens a parent's profile, whose texts speak of the ward instead of the
        // student's name.
        val parent = openProfile("9000000003")
        (parent.tab(2) as PerformanceFragment).apply { showEmptyState() }.let {
            assertEquals("Your ward hasn't attempted any test yet", it.emptyText())
        }
        (parent.tab(4) as AssignmentFilterFragment).apply { showNoMoreData() }.let {
            assertEquals("Your ward has no assignment pending", it.emptyText())
        }
    }

    @Test
    fun aFailedFetchShowsTheErrorAndStopsRefreshing() {
        val profile = openProfile("9000000002")
        val pages = listOf(profile.tab(2), profile.tab(3))
        // With the server stopped, every fetch fails.
        app.server.stop()
        for (page in pages) {
            // The toast is reset for each page, so each check sees that page's own error.
            ShadowToast.reset()
            page.pull()
            assert(ShadowToast.getTextOfLatestToast() != null)
        }
    }
}
