/*
 * Tests the settings screen of batch PHY12, opened by its owner from the home drawer, against the
 * test application's server. Each action goes through tap or confirm, which click, wait until the
 * screen stops loading and then idle the main looper so the server's answer is drawn before
 * assertions. Results are checked both on screen and in the stored batch record. signIn swaps the
 * saved session partway through a test, so later requests go out as another user. The screen
 * qualifier makes the display tall.
 */
package co.classplus.app.ui.tutor.batchdetails.settings

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.TestClassplusApplication
import co.classplus.app.TestClassplusApplication.Companion.await
import co.classplus.app.TestClassplusApplication.Companion.openHome
import co.jarvis.seth.R
import co.jarvis.seth.databinding.ItemBatchCoownerBinding
import com.google.gson.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class BatchSettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication() as TestClassplusApplication

    /** The owner of PHY12 opens its settings from the home screen's drawer. */
    private fun openSettings(): BatchSettingsActivity {
        val home = openHome("9000000001")
        val menu = home.findViewById<RecyclerView>(R.id.drawer_recycler)
        menu.measure(0, 0)
        menu.layout(0, 0, 800, 2000)
        (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.first { it.text == "Batch settings" }.performClick()
        val screen = Robolectric.buildActivity(BatchSettingsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // Waits until loading ends and the tab list has its adapter, then idles so the fetched
        // settings are bound.
        await { !screen.isLoading() && screen.binding.tabsList.adapter != null }
        settle()
        return screen
    }

    private fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /** A control's action, and the server's answer on screen. */
    private fun BatchSettingsActivity.tap(view: View) {
        view.performClick()
        await { !isLoading() }
        settle()
    }

    /**
     * Read again on each call; null once the batch is deleted.
     */
    private fun stored(code: String = "PHY12") =
        app.server.data().getAsJsonArray("batches").map { it.asJsonObject }.firstOrNull { it["batchCode"].asString == code }

    /**
     * Logs in straight through the API service and saves the returned session, so later requests
     * carry that user's token while the open screen is left as it was.
     */
    private fun signIn(mobile: String) =
        app.apiService.saveSession(app.apiService.login(JsonObject().apply { addProperty("mobile", mobile) }).blockingFirst().getAsJsonObject("data"))

    /**
     * Co-owner rows are plain children of a layout, each bound back to its binding to read and
     * tap.
     */
    private fun BatchSettingsActivity.coowners() =
        (0 until binding.coownersLayout.childCount).map { ItemBatchCoownerBinding.bind(binding.coownersLayout.getChildAt(it)) }

    /**
     * Throws if no view holder is bound at that position.
     */
    private fun BatchSettingsActivity.tab(position: Int) = binding.tabsList.findViewHolderForAdapterPosition(position)!!

    /**
     * Presses the positive button of the latest dialog, then lets the request it sends run and
     * finish.
     */
    private fun BatchSettingsActivity.confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        await { !isLoading() }
    }

    @Test
    fun settingsAreFetchedAndShown() {
        val screen = openSettings()
        with(screen.binding) {
            assertEquals("Physics XII (PHY12)", batchNameText.text.toString())
            assertEquals("Archive batch", archiveButton.text.toString())
            assertEquals(listOf(true, true, false), listOf(studentManagementSwitch, attendanceSwitch, batchEditSwitch).map { it.isChecked })
        }
        assertEquals(listOf("Dev Malhotra", "Leela Nair"), screen.coowners().map { it.coownerNameText.text.toString() })
        // The adapter's list holds the tabs in the order the server sent them.
        assertEquals(listOf("Overview", "Students", "Attendance", "Tests", "Announcements"), screen.tabsAdapter.soldaNix.map { it.label })
        // the fixed tab is dimmed with no switch; a tab the server gives no state shows switched on
        val overview = screen.tab(0).itemView
        // The first tab cannot be switched off.
        assertEquals(0.5f, overview.findViewById<View>(R.id.ll_batch_tabs_parent).alpha)
        assertEquals(View.GONE, overview.findViewById<View>(R.id.switch_batch_tab).visibility)
        // Positions 1 to 4: Tests is off, and Announcements shows on although the server gives it
        // no state.
        assertEquals(listOf(true, true, false, true), (1..4).map { screen.tab(it).itemView.findViewById<Switch>(R.id.switch_batch_tab).isChecked })
        // showing the tabs changes none of them
        assertNull(screen.tabsAdapter.soldaNix[4].isActive)
    }

    @Test
    fun archivingIsConfirmedThenForcedAndUnarchivingToo() {
        val screen = openSettings()
        // The first tap stores nothing and asks for confirmation with the student count;
        // confirming archives the batch.
        screen.tap(screen.binding.archiveButton)
        assertEquals(0, stored()!!["isArchive"].asInt)
        assertEquals("Its 3 students will no longer see this batch. Archive it?",
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        screen.confirm()
        assertEquals("Batch archived", ShadowToast.getTextOfLatestToast())
        assertEquals(1, stored()!!["isArchive"].asInt)
        assertEquals("Unarchive batch", screen.binding.archiveButton.text.toString())

        // Unarchiving takes the same confirm step.
        screen.tap(screen.binding.archiveButton)
        screen.confirm()
        assertEquals("Batch unarchived", ShadowToast.getTextOfLatestToast())
        assertEquals(0, stored()!!["isArchive"].asInt)
    }

    @Test
    fun deletedBatchIsReportedAndTheScreenCloses() {
        val screen = openSettings()
        // Delete asks for no confirmation: the record is removed and the screen finishes.
        screen.tap(screen.binding.deleteButton)
        assertNull(stored())
        assertEquals("Batch deleted", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun removedCoownerLeavesTheBatchWithTheServersMessage() {
        val screen = openSettings()
        // The toast carries the server's message, and both the stored list and the shown rows lose
        // the removed co-owner.
        screen.tap(screen.coowners()[0].removeButton)
        assertEquals("Dev Malhotra is no longer a co-owner of Physics XII", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("Leela Nair"), stored()!!.getAsJsonArray("coowners").map { it.asJsonObject["name"].asString })
        assertEquals(listOf("Leela Nair"), screen.coowners().map { it.coownerNameText.text.toString() })
    }

    @Test
    fun permissionToggleIsStored() {
        val screen = openSettings()
        // The switch goes from off to on, and the permission is stored as 1.
        screen.tap(screen.binding.batchEditSwitch)
        assertEquals(1, stored()!!.getAsJsonObject("coownerSettings")["batchEditPermission"].asInt)
        assertEquals("Permission updated", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.binding.batchEditSwitch.isChecked)
    }

    @Test
    fun refusedPermissionSwitchesBackAndShowsWhy() {
        val screen = openSettings()
        // The server refuses another user. The attendance switch started on, is on again after the
        // refusal, and the stored value stays 1.
        signIn("9000000005")
        screen.tap(screen.binding.attendanceSwitch)
        assertTrue(screen.binding.attendanceSwitch.isChecked)
        assertEquals("Only the batch's owner can change its settings", screen.binding.errorText.text.toString())
        assertEquals(1, stored()!!.getAsJsonObject("coownerSettings")["attendancePermission"].asInt)
    }

    @Test
    fun failedCallIsRepeatedByRetry() {
        val screen = openSettings()
        // The failure under another session shows the error layout. Signing back in as the owner
        // lets retry repeat the delete.
        signIn("9000000005")
        screen.tap(screen.binding.deleteButton)
        assertEquals(View.VISIBLE, screen.binding.errorLayout.visibility)
        assertNotNull(stored())
        signIn("9000000001")
        screen.tap(screen.binding.retryButton)
        assertNull(stored())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun draggedAndSwitchedTabsAreSavedInTheirNewOrder() {
        val screen = openSettings()
        val indicator = { screen.tab(4).itemView.findViewById<View>(R.id.v_batch_tabs_indicator).visibility }
        // The drag is driven through the screen's touch-helper callback: starting a drag shows the
        // indicator on the dragged row, and ending it hides the indicator again.
        screen.tabsCallback.onSelectedChanged(screen.tab(4), ItemTouchHelper.ACTION_STATE_DRAG)
        assertEquals(View.VISIBLE, indicator())
        // Moving position 4 to 1 puts Announcements second and shifts Students, Attendance and
        // Tests down one each.
        screen.tabsCallback.onMove(screen.binding.tabsList, screen.tab(4), screen.tab(1))
        screen.tabsCallback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE)
        settle()
        assertEquals(View.GONE, screen.tab(1).itemView.findViewById<View>(R.id.v_batch_tabs_indicator).visibility)
        // "Students", moved down by the drag, is switched off
        screen.tab(2).itemView.findViewById<Switch>(R.id.switch_batch_tab).performClick()
        screen.tap(screen.binding.saveTabsButton)
        val tabs = stored()!!.getAsJsonArray("tabs").map { it.asJsonObject }
        assertEquals(listOf("Overview", "Announcements", "Students", "Attendance", "Tests"), tabs.map { it["label"].asString })
        // Overview 1, Announcements null because it was never given a state, Students 0 after the
        // tap, Attendance 1 and Tests 0 as they were.
        assertEquals(listOf(1, null, 0, 1, 0), tabs.map { it["isActive"]?.asInt })
        // The adapter's list follows the saved order.
        assertEquals(tabs.map { it["label"].asString }, screen.tabsAdapter.soldaNix.map { it.label })
    }
}
