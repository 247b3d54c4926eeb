/*
 * Tests the batch attendance screen in Robolectric against the stub server, reaching it the way a
 * user does: home, the drawer's "Physics XII" batch, then its overview's mark-attendance action.
 * openAttendance sets batchIntent, and openBatch reuses it later to reopen the overview and check
 * its summary. Every screen action goes through settle, which drains the main looper and waits
 * until the screen stops loading, so assertions see finished requests. Students are read back from
 * the checkbox list as "name +" or "name -", and saved records are read straight from the stub
 * server's data. A session whose token is "expired" makes requests fail, and restoring the kept
 * session lets the retry button succeed.
 */
package attendance

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.lifecycle.ViewModelProvider
import app.batch.timing.BatchDetailsFragment
import app.batch.timing.BatchDetailsViewModel
import core.LoadingState
import co.classplus.app.TestClassplusApplication
import co.classplus.app.TestClassplusApplication.Companion.await
import co.classplus.app.TestClassplusApplication.Companion.openHome
import co.classplus.app.ui.common.batchdetails.BatchDetailsActivity
import co.classplus.app.ui.tutor.batchdetails.attendance.BatchAttendanceActivity
import co.jarvis.seth.R
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AttendanceTest {
    /**
     * The cast exposes the stub server whose live data stored() reads.
     */
    private val app = RuntimeEnvironment.getApplication() as TestClassplusApplication

    /**
     * openAttendance sets this from the drawer click and openBatch reads it, so calling openBatch
     * before openAttendance throws because the lateinit property is still unset.
     */
    private lateinit var batchIntent: Intent

    /** The batch's screen as the drawer's "Physics XII" opened it, with its overview loaded. */
    private fun openBatch(): BatchDetailsFragment {
        val screen = Robolectric.buildActivity(BatchDetailsActivity::class.java, batchIntent).setup().get()
        // Polls until the fragment tagged BatchDetailsFragment.TAG exists and has a view, since
        // the cast on the next line relies on it.
        await { screen.supportFragmentManager.findFragmentByTag(BatchDetailsFragment.TAG)?.view != null }
        val overview = screen.supportFragmentManager.findFragmentByTag(BatchDetailsFragment.TAG) as BatchDetailsFragment
        // Asks the fragment's own provider, so it gets the view model instance the fragment
        // already holds and therefore the live data the screen shows.
        val viewModel = ViewModelProvider(overview, overview.vmFactory).get(BatchDetailsViewModel::class.java)
        // The wait ends on any status other than LOADING, so a failed load ends it just as a
        // success does.
        await { viewModel.getBatchDetailsLiveData().value?.status != LoadingState.LOADING }
        return overview
    }

    /** From home, the drawer's "Physics XII" opens the batch; its overview's mark-attendance action opens the attendance screen. */
    private fun openAttendance(date: String? = null): BatchAttendanceActivity {
        // Signs in with this mobile number and waits for home's data, and every test in this class
        // uses the same account.
        val home = openHome("9000000001")
        val menu = home.findViewById<RecyclerView>(R.id.drawer_recycler)
        // A RecyclerView has no child rows until it is measured and laid out. Without this, the
        // search for "Physics XII" finds nothing and first throws.
        menu.measure(0, 0)
        menu.layout(0, 0, 800, 2000)
        (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.first { it.text == "Physics XII" }.performClick()
        // nextStartedActivity hands back the intent the drawer click started. It is kept so
        // openBatch can rebuild the same overview later.
        batchIntent = shadowOf(home).nextStartedActivity
        val overview = openBatch()
        overview.requireView().findViewById<View>(R.id.tv_mark_attendance).performClick()
        // The mark-attendance click starts the attendance screen from the overview's hosting
        // activity, so its intent is read from there.
        val intent = shadowOf(overview.requireActivity()).nextStartedActivity
        return Robolectric.buildActivity(BatchAttendanceActivity::class.java, intent).setup().get().also { screen ->
            screen.settle()
            // With a date, the picker is driven to it. Without one, the screen stays on the date
            // it opened with.
            date?.let { screen.pickDate(it) }
        }
    }

    private fun BatchAttendanceActivity.settle() {
        // Runs queued main-thread work first, then polls isLoading until it is false. await fails
        // after ten seconds.
        shadowOf(Looper.getMainLooper()).idle()
        await { !isLoading() }
    }

    private fun BatchAttendanceActivity.pickDate(date: String) {
        // Opens the date picker, which ShadowDialog then reports as the latest dialog.
        click(R.id.date_button)
        // Expects year-month-day: "2026-12-03" gives y=2026, m=12, d=3, and the picker gets month
        // 11 because DatePickerDialog months start at 0. A string with fewer than three parts
        // throws.
        val (y, m, d) = date.split("-").map { it.toInt() }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(y, m - 1, d) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming a date starts a load for it, so the screen is settled again.
        settle()
    }

    /**
     * Clicks the view and then waits for any load the click started.
     */
    private fun BatchAttendanceActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        settle()
    }

    private fun BatchAttendanceActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The listed students, each "name +" when checked present, else "name -". */
    private fun BatchAttendanceActivity.students(): List<String> {
        val list = findViewById<LinearLayout>(R.id.students_list)
        // Every child of students_list is cast to CheckBox, and the result keeps screen order,
        // which the tests compare exactly.
        return (0 until list.childCount).map { list.getChildAt(it) as CheckBox }.map { it.text.toString() + if (it.isChecked) " +" else " -" }
    }

    /**
     * A click flips the CheckBox's checked state. first throws if the name is not listed, for
     * example when the absent filter hides it.
     */
    private fun BatchAttendanceActivity.toggle(name: String) =
        findViewById<LinearLayout>(R.id.students_list).let { list -> (0 until list.childCount).map { list.getChildAt(it) as CheckBox } }
            .first { it.text == name }.performClick()

    /**
     * single throws when no record, or more than one, matches batch 1 and the date, so a duplicate
     * saved record fails the test.
     */
    private fun stored(date: String): JsonObject =
        app.server.data().getAsJsonArray("attendance").map { it.asJsonObject }.single { it["batchId"].asInt == 1 && it["date"].asString == date }

    @Test
    fun theDatesAttendanceShowsWithTheSubjectAndAbsentFilters() {
        // On 2026-12-01, Rohan Gupta and Tara Shah are present and Ira Sen is absent, and an
        // existing record labels the action "Update attendance".
        val screen = openAttendance("2026-12-01")
        assertEquals(listOf("Rohan Gupta +", "Tara Shah +", "Ira Sen -"), screen.students())
        assertEquals(listOf("2 present, 1 absent", "Update attendance"), listOf(screen.text(R.id.status_text), screen.text(R.id.mark_button)))
        // Choosing the spinner's second entry leaves this date's counts unchanged.
        screen.findViewById<Spinner>(R.id.subject_spinner).setSelection(1)
        screen.settle()
        assertEquals("2 present, 1 absent", screen.text(R.id.status_text))
        screen.click(R.id.absent_filter)
        assertEquals(listOf("Ira Sen -"), screen.students())
        // A date with no record shows the not-yet-marked text and "Mark attendance".
        screen.pickDate("2026-12-03")
        assertEquals(listOf("No attendance marked yet", "Mark attendance"), listOf(screen.text(R.id.status_text), screen.text(R.id.mark_button)))
    }

    @Test
    fun allSubjectsMarksWithNoSubjectWhichASubjectLeavesOut() {
        // On an unmarked date every student starts checked, so marking gives 3 present and 0
        // absent. A record marked with the first spinner entry has no subject key, and it is not
        // shown under a chosen subject.
        val screen = openAttendance("2026-12-05")
        screen.click(R.id.mark_button)
        assertFalse(stored("2026-12-05").has("subject"))
        assertEquals("3 present, 0 absent", screen.text(R.id.status_text))
        screen.findViewById<Spinner>(R.id.subject_spinner).setSelection(1)
        screen.settle()
        assertEquals("No attendance marked yet", screen.text(R.id.status_text))
    }

    @Test
    fun markedAttendanceIsStoredWithItsSmsAndTheBatchSummaryShowsIt() {
        val screen = openAttendance("2026-12-10")
        // Unchecking Tara Shah and Ira Sen on a fresh date stores [201] present and [202,204]
        // absent, so Rohan Gupta's id is 201.
        screen.toggle("Tara Shah")
        screen.toggle("Ira Sen")
        screen.findViewById<TextView>(R.id.topic_input).text = "Optics"
        // The SMS switch is turned on before marking, and the stub's last SMS log entry then has a
        // count of 3.
        screen.findViewById<View>(R.id.sms_switch).performClick()
        screen.click(R.id.mark_button)
        assertTrue(ShadowToast.showedToast("Attendance marked") && ShadowToast.showedToast("SMS sent to the parents"))
        val record = stored("2026-12-10")
        assertEquals(listOf("[201]", "[202,204]", "\"Optics\""), listOf(record["present"], record["absent"], record["topic"]).map { it.toString() })
        assertEquals(3, app.server.data().getAsJsonArray("smsLog").last().asJsonObject["count"].asInt)
        assertEquals("1 present, 2 absent", screen.text(R.id.status_text))
        // openBatch rebuilds the overview from the saved intent, and its summary shows the record
        // just stored.
        val overview = openBatch()
        assertEquals("1 present, 2 absent", overview.requireView().findViewById<TextView>(R.id.tv_attendance_summary).text.toString())
    }

    @Test
    fun markedAttendanceIsUpdated() {
        val screen = openAttendance("2026-12-01")
        screen.toggle("Rohan Gupta")
        screen.toggle("Ira Sen")
        screen.click(R.id.mark_button)
        // Because 2026-12-01 already has a record, the mark becomes an update with its own toast.
        assertEquals("Attendance updated", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("[202,204]", "[201]"), listOf(stored("2026-12-01")["present"], stored("2026-12-01")["absent"]).map { it.toString() })
        // The list reflects the saved change: Rohan Gupta is now unchecked and Ira Sen is checked.
        assertEquals(listOf("Rohan Gupta -", "Tara Shah +", "Ira Sen +"), screen.students())
    }

    @Test
    fun theClassTopicIsAddedThenUpdated() {
        val screen = openAttendance("2026-12-01")
        screen.findViewById<TextView>(R.id.topic_input).text = "Waves"
        screen.click(R.id.save_topic_button)
        // The first save reports "Topic added" and the second "Topic updated", and the input keeps
        // the saved text.
        assertEquals("Topic added", ShadowToast.getTextOfLatestToast())
        assertEquals("Waves", stored("2026-12-01")["topic"].asString)
        screen.findViewById<TextView>(R.id.topic_input).text = "Waves II"
        screen.click(R.id.save_topic_button)
        assertEquals("Topic updated", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Waves II", "Waves II"), listOf(stored("2026-12-01")["topic"].asString, screen.text(R.id.topic_input)))
    }

    @Test
    fun aFailedHistoryShowsTheErrorAndItsRetryKeepsTheAbsentFilter() {
        val screen = openAttendance("2026-12-01")
        val session = app.apiService.session!!
        // The deep copy carries the expired token, so the real session stays intact for restoring
        // later.
        app.apiService.saveSession(session.deepCopy().apply { addProperty("token", "expired") })
        // Switching on the absent filter reloads the list, and that load fails with a sign-in
        // toast and the error status.
        screen.click(R.id.absent_filter)
        assertEquals(listOf("Please sign in again", "The attendance could not be loaded"),
            listOf(ShadowToast.getTextOfLatestToast(), screen.text(R.id.status_text)))
        app.apiService.saveSession(session)
        // Retry reloads with the restored session and keeps the absent filter, so only Ira Sen is
        // listed and the retry button is hidden again.
        screen.click(R.id.retry_button)
        assertEquals(listOf("Ira Sen -"), screen.students())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.retry_button).visibility)
    }

    @Test
    fun aFailedMarkIsSentAgainByItsRetry() {
        val screen = openAttendance("2026-12-10")
        screen.toggle("Ira Sen")
        val session = app.apiService.session!!
        app.apiService.saveSession(session.deepCopy().apply { addProperty("token", "expired") })
        // The mark fails with the expired token. The retry after restoring the session resends the
        // same selection, [201,202] present and [204] absent.
        screen.click(R.id.mark_button)
        assertEquals("Please sign in again", ShadowToast.getTextOfLatestToast())
        app.apiService.saveSession(session)
        screen.click(R.id.retry_button)
        assertEquals(listOf("[201,202]", "[204]"), listOf(stored("2026-12-10")["present"], stored("2026-12-10")["absent"]).map { it.toString() })
    }
}
