/*
 * Robolectric tests that walk from the home screen to a batch, its tests list, a test's statistics
 * and the batch's student picker, as a student and as a tutor. The helpers form a chain. openBatch
 * taps a drawer entry, openTests taps the batch's tests card, and openStats taps a test row. Each
 * step takes the Intent that the previous activity recorded as started and builds the next
 * activity from it. It then waits until asynchronous loading has filled the screen. The rows
 * helper lays lists out on a fixed, very tall area, so that every row is bound at once before
 * texts, visibilities and started Intents are compared with the fixture data.
 */
package app.tests.list

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.batch.timing.BatchDetailsFragment
import app.ui.studentselect.StudentSelectFragment
import app.ui.teststats.MarksEditorActivity
import app.ui.teststats.TestStatsActivity
import app.ui.teststats.TestStatsFragment
import co.classplus.app.TestClassplusApplication.Companion.await
import co.classplus.app.TestClassplusApplication.Companion.openHome
import co.classplus.app.data.model.base.StudentBaseModel
import co.classplus.app.ui.common.batchdetails.BatchDetailsActivity
import co.classplus.app.ui.common.leaderboard.LeaderBoardActivity
import co.classplus.app.ui.student.cms.web.CMSWebviewActivity
import co.classplus.app.ui.tutor.batchdetails.students.BatchStudentsActivity
import co.jarvis.seth.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TestsTest {

    /** From the app's start: the drawer's "Physics XII" opens the batch, whose overview is ready. */
    private fun openBatch(mobile: String): BatchDetailsFragment {
        val home = openHome(mobile)
        val menu = home.findViewById<RecyclerView>(R.id.drawer_recycler)
        // The drawer list gets no layout pass in a test, so it is measured and laid out by hand
        // before its children can be searched; measure(0, 0) passes two UNSPECIFIED specs.
        menu.measure(0, 0)
        menu.layout(0, 0, 800, 2000)
        (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.first { it.text == "Physics XII" }.performClick()
        // nextStartedActivity removes the Intent that the click recorded, so the screen is built
        // with the same extras the app passed.
        val screen = Robolectric.buildActivity(BatchDetailsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The safe calls make the condition false, not a crash, while the fragment or its
        // scoreboard view does not exist yet.
        await { (screen.supportFragmentManager.findFragmentByTag(BatchDetailsFragment.TAG) as? BatchDetailsFragment)?.view?.findViewById<View>(R.id.layout_scoreboard)?.isShown == true }
        return screen.supportFragmentManager.findFragmentByTag(BatchDetailsFragment.TAG) as BatchDetailsFragment
    }

    /** The batch's tests card opens its tests; they load. */
    private fun openTests(mobile: String): TestsActivity {
        val overview = openBatch(mobile)
        // Looking tv_cta up inside the scoreboard limits the search to that card's subtree.
        overview.requireView().findViewById<View>(R.id.layout_scoreboard).findViewById<View>(R.id.tv_cta).performClick()
        // The returned activity has at least one test row, so callers can read rows at once.
        return start(TestsActivity::class.java, shadowOf(overview.requireActivity()).nextStartedActivity).also { tests ->
            await { tests.findViewById<RecyclerView>(R.id.rv_tests).adapter!!.itemCount > 0 }
        }
    }

    /**
     * setup() drives the activity through create, start, post-create, resume and visible.
     */
    private fun <T : Activity> start(type: Class<T>, intent: Intent): T = Robolectric.buildActivity(type, intent).setup().get()

    private fun rows(list: RecyclerView): List<View> {
        // RecyclerView only creates children for the space it is given, so an exact 1080 by 8000
        // area lets every row attach; rows beyond that height would be missing from the result.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 8000)
        // The children include section headers as well as test rows; callers tell them apart by
        // which ids they contain.
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Header rows have no tv_title, so the safe call makes them compare false. Each call lays the
     * list out again, so it reflects the adapter's current data.
     */
    private fun testRow(tests: Activity, name: String) = rows(tests.findViewById(R.id.rv_tests)).first { it.findViewById<TextView>(R.id.tv_title)?.text == name }

    @Test
    fun studentSeesTestsUnderHeadersAndAttempts() {
        val tests = openTests("9000000002")
        // Only section headers contain a title view, so mapNotNull yields the headers in the order
        // the list shows them.
        assertEquals(listOf("Completed", "Upcoming", "Ongoing"),
            rows(tests.findViewById(R.id.rv_tests)).mapNotNull { it.findViewById<TextView>(R.id.title)?.text?.toString() })
        val online = testRow(tests, "Laws of Motion")
        assertEquals("by Asha Verma", online.text(R.id.tv_author))
        assertTrue(online.findViewById<View>(R.id.tv_mode).isShown)
        // Only the start of the text is checked, so whatever follows the comma does not affect the
        // test.
        assertTrue(online.text(R.id.secon_status).startsWith("01 Dec 2026 10:00 AM IST, "))
        assertEquals(listOf("Re-attempt", "* 2 attempts left"), listOf(online.text(R.id.btn_action), online.text(R.id.tv_info)))
        online.findViewById<View>(R.id.btn_action).performClick()
        // The row is looked up again inside the wait because the tap rebinds it. The count drops
        // from 2 to 1 after one re-attempt.
        await { testRow(tests, "Laws of Motion").text(R.id.tv_info) == "* 1 attempts left" }
    }

    @Test
    fun attemptButtonOnlyForOngoingOnlineOrPracticeTestsOfAStudent() {
        val student = openTests("9000000002")
        // Visibility of the button itself is compared, unlike isShown, which also needs every
        // ancestor to be visible.
        val shown = { tests: Activity, name: String -> testRow(tests, name).findViewById<View>(R.id.btn_action).visibility == View.VISIBLE }
        // practice with no attempt limit: the button without the count; upcoming and offline: none
        assertEquals(listOf(true, false, false), listOf("Daily practice: Vectors", "Rotational Motion", "Kinematics").map { shown(student, it) })
        // The practice test has no attempt limit, so its count line is not shown even though its
        // button is.
        assertFalse(testRow(student, "Daily practice: Vectors").findViewById<View>(R.id.tv_info).isShown)
    }

    /** A tutor taps a test of the list; its statistics and first page of students load. */
    private fun openStats(name: String, mobile: String = "9000000001", tests: TestsActivity = openTests(mobile)): TestStatsFragment {
        testRow(tests, name).performClick()
        val stats = start(TestStatsActivity::class.java, shadowOf(tests).nextStartedActivity)
        // Three items is the first page of students for these fixtures.
        await { (stats.supportFragmentManager.findFragmentByTag(TestStatsFragment.TAG) as? TestStatsFragment)?.studentAdapter?.itemCount == 3 }
        return stats.supportFragmentManager.findFragmentByTag(TestStatsFragment.TAG) as TestStatsFragment
    }

    /**
     * Student names in the order the score list shows them, which the sort tests compare.
     */
    private fun names(stats: TestStatsFragment) = rows(stats.binding.rvStudentScores).map { it.text(R.id.tv_name) }

    @Test
    fun tutorSeesStatisticsComputedFromTheScores() {
        val stats = openStats("Laws of Motion")
        with(stats.binding) {
            // Two of three students appeared, with an average of 80.00 out of 100.00. Since one of
            // them scored 72.00 (see the sheet test), the other scored 2 × 80 − 72 = 88.
            assertEquals(listOf("Laws of Motion", "by Asha Verma", "2", "/3", "28", "mins", "80.00", " /100.00", "A"),
                listOf(testInfo.tutorTestName, testInfo.tutorById, tvAppeared, tvTotal, tvUtility, tvStatsTime, tvAverage, tvMaxMarks, tvAvgGrade).map { it.text.toString() })
            // Each of the six chart bars is a ViewGroup whose first child is its count label: one
            // student in the first grade, one in the second, none in the rest.
            assertEquals(listOf("1", "1", "0", "0", "0", "0"), (0 until gcGradeChart.childCount).map { ((gcGradeChart.getChildAt(it) as ViewGroup).getChildAt(0) as TextView).text.toString() })
        }
        assertEquals(listOf("Ira Sen", "Rohan Gupta", "Tara Shah"), names(stats))
    }

    @Test
    fun sortHeadersFlipTheirDirectionOnEachTap() {
        val stats = openStats("Laws of Motion")
        // The loading check stops the lambda from accepting the old order read before the resorted
        // page arrives.
        val sorted = { id: Int, expected: List<String> ->
            stats.binding.root.findViewById<View>(id).performClick()
            await { !stats.presenter.isLoading() && names(stats) == expected }
        }
        // The first tap on the score header leaves the initial order, and the second tap reverses
        // it. The students header then repeats the same pattern.
        sorted(R.id.ll_score, listOf("Ira Sen", "Rohan Gupta", "Tara Shah"))
        sorted(R.id.ll_score, listOf("Tara Shah", "Rohan Gupta", "Ira Sen"))
        sorted(R.id.ll_students, listOf("Ira Sen", "Rohan Gupta", "Tara Shah"))
        sorted(R.id.ll_students, listOf("Tara Shah", "Rohan Gupta", "Ira Sen"))
    }

    @Test
    fun studentSheetShowsTheResultAndOpensTheReport() {
        val stats = openStats("Laws of Motion")
        // Row 1 is the second student, who has a score; the tap opens a dialog sheet.
        rows(stats.binding.rvStudentScores)[1].performClick()
        // The root view of the sheet's button gives the whole sheet, so its other ids can be
        // looked up.
        val sheet = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_done).rootView
        assertEquals(listOf("Rohan Gupta", "Score: 72.00", "Grade: B", "View report"),
            listOf(R.id.tv_student_name, R.id.tv_score, R.id.tv_grade, R.id.tv_done).map { sheet.text(it) })
        assertEquals(2, sheet.findViewById<RecyclerView>(R.id.rv_sections).adapter!!.itemCount)
        sheet.findViewById<View>(R.id.tv_done).performClick()
        // "View report" starts the web view activity, with the report address in the PARAM_CMS_URL
        // extra.
        val report = shadowOf(stats.requireActivity()).nextStartedActivity
        assertEquals(CMSWebviewActivity::class.java.name, report.component!!.className)
        assertTrue(report.getStringExtra("PARAM_CMS_URL")!!.endsWith("tests/2/solutions/201"))
        // Row 0 is the student with no score: the sheet shows N/A, and its button reads Done
        // instead of "View report".
        rows(stats.binding.rvStudentScores)[0].performClick()
        val absent = ShadowDialog.getLatestDialog().findViewById<View>(R.id.tv_done).rootView
        assertEquals(listOf("N/A", "Done"), listOf(absent.text(R.id.tv_score), absent.text(R.id.tv_done)))
    }

    @Test
    fun editMarksNeedsEditAccessAndLeaderboardFollowsTheTestType() {
        // The default tutor opens the offline test, so the edit button is labelled "Edit marks"
        // and starts the marks editor.
        val owner = openStats("Kinematics")
        assertEquals("Edit marks", owner.binding.bEditMarks.text.toString())
        owner.binding.bEditMarks.performClick()
        assertEquals(MarksEditorActivity::class.java.name, shadowOf(owner.requireActivity()).nextStartedActivity.component!!.className)
        // openLeaderboard is called directly because, for this test, the leaderboard button is not
        // shown (checked below). The offline test asks for the batch-only type.
        owner.openLeaderboard()
        val board = shadowOf(owner.requireActivity()).nextStartedActivity
        assertEquals(listOf(LeaderBoardActivity::class.java.name, "TYPE_BATCH_ONLY"), listOf(board.component!!.className, board.getStringExtra("PARAM_TYPE")))
        assertFalse(owner.binding.bShowLeaderBoard.isShown)
    }

    @Test
    fun facultyWithoutEditAccessGetsTheAccessError() {
        // The same offline test opened with another number. The edit tap only shows the access
        // error toast.
        val faculty = openStats("Kinematics", "9000000009")
        faculty.binding.bEditMarks.performClick()
        assertEquals(faculty.getString(R.string.faculty_access_error), ShadowToast.getTextOfLatestToast())
        // A null next Intent means the tap started no activity.
        assertEquals(null, shadowOf(faculty.requireActivity()).nextStartedActivity)
    }

    @Test
    fun tutorHasNoAttemptButtonAndOnlineLeaderboardShowsBoth() {
        val tests = openTests("9000000001")
        // Comparing with != VISIBLE accepts both GONE and INVISIBLE.
        assertTrue(testRow(tests, "Laws of Motion").findViewById<View>(R.id.btn_action).visibility != View.VISIBLE)
        val stats = openStats("Laws of Motion", tests = tests)
        stats.openLeaderboard()
        // Unlike the offline test's TYPE_BATCH_ONLY, the online test's leaderboard asks for
        // TYPE_BOTH.
        assertEquals("TYPE_BOTH", shadowOf(stats.requireActivity()).nextStartedActivity.getStringExtra("PARAM_TYPE"))
    }

    /** The batch's students action opens the student select; its list once loaded. */
    private fun openStudentSelect(intent: Intent): Pair<BatchStudentsActivity, StudentSelectFragment> {
        val screen = start(BatchStudentsActivity::class.java, intent)
        val select = screen.supportFragmentManager.findFragmentByTag(StudentSelectFragment.TAG) as StudentSelectFragment
        // The selector's view holds the ListView as child 0 and the submit Button as child 1; the
        // wait ends when the list has three students.
        await { (select.itemSelector?.view as? ViewGroup)?.getChildAt(0)?.let { (it as ListView).adapter?.count } == 3 }
        return screen to select
    }

    @Test
    fun studentSelectHandsTheTickedStudentsBack() {
        val overview = openBatch("9000000001")
        overview.requireView().findViewById<View>(R.id.ll_students).performClick()
        val (screen, select) = openStudentSelect(shadowOf(overview.requireActivity()).nextStartedActivity)
        val list = (select.itemSelector.view as ViewGroup).getChildAt(0) as ListView
        val submit = (select.itemSelector.view as ViewGroup).getChildAt(1) as Button
        // Submitting with nothing ticked shows a toast and keeps the screen open.
        submit.performClick()
        assertEquals("Select at least one student!!", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        // The view for position 1 is created from the adapter and clicked as item 1, which ticks
        // the second student.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        submit.performClick()
        assertTrue(screen.isFinishing)
        // The ticked students come back as a parcelable list under PARAM_STUDENTS in the finishing
        // activity's result.
        val picked = shadowOf(screen).resultIntent.getParcelableArrayListExtra<StudentBaseModel>(BatchStudentsActivity.PARAM_STUDENTS)!!
        assertEquals(listOf("Tara Shah"), picked.map { it.name })
    }

    @Test
    fun unknownBatchCodeShowsTheServersError() {
        // Home is opened first, as in the other tests, then the tests screen is started directly
        // with an unknown batch code.
        openHome("9000000001")
        val tests = start(TestsActivity::class.java, TestsActivity.createIntent(org.robolectric.RuntimeEnvironment.getApplication(), "NOPE"))
        await { tests.findViewById<View>(R.id.error_text).isShown }
        assertEquals("No batch has the code NOPE", tests.findViewById<TextView>(R.id.error_text).text.toString())
        // An explicit Intent carries the same unknown code to the students screen, which reports
        // the server's error as a toast rather than in an error view.
        start(BatchStudentsActivity::class.java, Intent().putExtra("PARAM_BATCH_CODE", "NOPE")
            .setClassName(org.robolectric.RuntimeEnvironment.getApplication(), BatchStudentsActivity::class.java.name))
        await { ShadowToast.getTextOfLatestToast() == "No batch has the code NOPE" }
    }
}
