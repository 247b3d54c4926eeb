/*
 * Robolectric tests of the batch overview screen. Each test signs in from home with a mobile
 * number that decides the role, runs against the test application's server data, and opens a batch
 * from the drawer. The helpers chain: openScreen taps the drawer row and builds the activity it
 * launched, then openBatch waits for BatchDetailsFragment's view. After that, settle waits until
 * none of the view model's four LiveData is loading, so every assertion sees finished fetches. The
 * tests cover what tutor, student, parent and co-owner see, the intents and toasts actions
 * produce, refetches on pull and bus events, and what archive, settings and delete write to the
 * server data.
 */
package app.batch.timing

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import co.classplus.app.ClassplusApplication
import co.classplus.app.TestClassplusApplication
import co.classplus.app.TestClassplusApplication.Companion.await
import co.classplus.app.TestClassplusApplication.Companion.openHome
import co.classplus.app.data.model.batch.list.BatchList
import co.classplus.app.data.model.common.deeplink.DeeplinkModel
import co.classplus.app.ui.common.batchdetails.BatchDetailsActivity
import co.classplus.app.ui.tutor.batchdetails.settings.BatchSettingsActivity
import co.classplus.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity
import co.jarvis.seth.R
import co.jarvis.seth.databinding.ItemBatchCoownerBinding
import i8.BaseHomeActivity
import app.enums.DeeplinkNavigator
import app.notices.attachments.AttachmentsActivity
import com.google.gson.Gson
import core.LoadingState
import events.BatchCodeUpdatedEvent
import events.BatchUpdatedEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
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
class BatchDetailsFragmentTest {
    /**
     * The test application, which also holds the server data the tests read back and the base URL
     * of file links.
     */
    private val app = RuntimeEnvironment.getApplication() as TestClassplusApplication

    /** From home, the drawer's option opens the batch's screen. */
    private fun openScreen(home: BaseHomeActivity, option: String): BatchDetailsActivity {
        // The drawer list is measured and laid out by hand at 800 by 2000 so it creates child
        // rows. Without a layout, childCount is 0 and no option could be found.
        val menu = home.findViewById<RecyclerView>(R.id.drawer_recycler)
        menu.measure(0, 0)
        menu.layout(0, 0, 800, 2000)
        (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.first { it.text == option }.performClick()
        // The click only records the started intent in the home's shadow. The activity is built
        // from that intent and taken through setup here.
        return Robolectric.buildActivity(BatchDetailsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
    }

    /** The batch's overview once its own fetches have answered. */
    private fun openBatch(mobile: String, option: String = "Physics XII") = openBatch(openHome(mobile), option)

    private fun openBatch(home: BaseHomeActivity, option: String): BatchDetailsFragment {
        val screen = openScreen(home, option)
        // Waits until a fragment with the tag exists and has a view, so the cast and settle below
        // act on a created overview.
        await { screen.supportFragmentManager.findFragmentByTag(BatchDetailsFragment.TAG)?.view != null }
        return (screen.supportFragmentManager.findFragmentByTag(BatchDetailsFragment.TAG) as BatchDetailsFragment).also { it.settle() }
    }

    private fun BatchDetailsFragment.settle() {
        // Uses the fragment as owner with its own factory, so this returns the fragment's existing
        // view model rather than a new one.
        val viewModel = ViewModelProvider(this, vmFactory).get(BatchDetailsViewModel::class.java)
        // Done once none of the four states is loading. A state never set has a null value and
        // counts as done.
        await {
            listOf(viewModel.getBatchDetailsLiveData(), viewModel.getBatchCardsLiveData(), viewModel.getArchiveLiveData(),
                viewModel.getDeleteLiveSessionLiveData()).none { it.value?.status == LoadingState.LOADING }
        }
    }

    private fun BatchDetailsFragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    private fun BatchDetailsFragment.shown(id: Int) = requireView().findViewById<View>(id).isShown

    private fun BatchDetailsFragment.click(id: Int) = requireView().findViewById<View>(id).performClick()

    /**
     * nextStartedActivity removes the intent it returns, so each call gives the next started
     * intent, or null when none is left.
     */
    private fun startedIntent(fragment: BatchDetailsFragment): Intent = shadowOf(fragment.requireActivity()).nextStartedActivity

    /**
     * Clicks a view by id inside the latest dialog Robolectric saw shown.
     */
    private fun clickDialogButton(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    private fun timingText(fragment: BatchDetailsFragment, position: Int): String {
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.rv_timings)
        // Creates and binds a holder for the position directly, so rows the list hasn't laid out
        // can still be read.
        val holder = list.adapter!!.createViewHolder(list, 0)
        list.adapter!!.bindViewHolder(holder, position)
        // Joins heading, timing and tutor with " | ". For example, the first row reads Physics |
        // Mon,04:00 PM - 05:00 PM | Asha Verma.
        return listOf(R.id.tvHeading, R.id.tv_timings, R.id.tv_tutor_name).joinToString(" | ") { holder.itemView.findViewById<TextView>(it).text }
    }

    @Test
    fun tutorSeesTheBatchCardTimingsMembersAndLiveClass() {
        val overview = openBatch("9000000001")
        assertEquals(listOf("Physics XII", "Physics", "JEE Physics", "PHY12", "01 Apr 2026"),
            listOf(R.id.tv_batch_name, R.id.tv_subjects, R.id.tv_course, R.id.tv_batch_code, R.id.tv_created_date).map { overview.text(it) })
        assertEquals(2, overview.requireView().findViewById<RecyclerView>(R.id.rv_timings).adapter!!.itemCount)
        assertEquals("Physics | Mon,04:00 PM - 05:00 PM | Asha Verma", timingText(overview, 0))
        assertEquals(listOf("2 present, 1 absent", "Update", "Students (3)", "Rohan Gupta, Tara Shah, Ira Sen", "2 join requests",
            "Faculties (3)", "Asha Verma, Dev Malhotra, Leela Nair", "Mark attendance"),
            listOf(R.id.tv_attendance_summary, R.id.tv_mark_attendance, R.id.tv_students_count, R.id.tv_student_names, R.id.tv_join_requests,
                R.id.tv_faculties_title, R.id.tv_faculty_names, R.id.tv_attendance_action).map { overview.text(it) })
        // tutors don't get the announcements; their live card has its menu
        assertEquals(listOf(true, true, false, false, true, true),
            listOf(R.id.iv_share, R.id.iv_edit_timings, R.id.tv_view_timings, R.id.ll_announcements, R.id.ll_live_stream, R.id.iv_options)
                .map { overview.shown(it) })
        // The tutor's live card shows its topic, and its options open a menu with three choices.
        // Later tests use the second choice to delete.
        val live = overview.requireView().findViewById<View>(R.id.ll_live_stream)
        assertEquals("Waves", live.findViewById<TextView>(R.id.tv_sub_text).text.toString())
        live.findViewById<View>(R.id.iv_options).performClick()
        val menu = ShadowDialog.getLatestDialog()
        assertEquals(listOf("Edit live class", "Delete live class", "Start a new live class"),
            listOf(R.id.tv_option_1, R.id.tv_option_2, R.id.tv_option_3).map { menu.findViewById<TextView>(it).text.toString() })
    }

    @Test
    fun studentSeesTheOverviewWithoutTheManagementSections() {
        val overview = openBatch("9000000002")
        // A student's overview hides all management sections, sharing and editing.
        assertEquals(listOf(false, false, false, false, false, false),
            listOf(R.id.ll_attendance_section, R.id.ll_students_section, R.id.ll_faculty_section, R.id.ll_manage_section, R.id.iv_share,
                R.id.iv_edit_batch).map { overview.shown(it) })
        // The second timing row; index 1 of the split picks out its timing part.
        assertEquals("Thu,04:00 PM - 05:30 PM", timingText(overview, 1).split(" | ")[1])
        assertEquals(listOf(true, true, true, true, false),
            listOf(R.id.tv_view_timings, R.id.ll_announcement_card, R.id.tv_view_all_announcements, R.id.iv_attachment, R.id.iv_options)
                .map { overview.shown(it) })
        assertEquals("Unit test on waves this Friday: chapters 14 and 15.", overview.text(R.id.tv_description))
        val liveText = overview.requireView().findViewById<View>(R.id.ll_live_stream).findViewById<TextView>(R.id.tv_live_text).text
        // Only the prefix and the trailing topic are checked, not the text between them.
        assertTrue(liveText.startsWith("Next class: ") && liveText.endsWith(" Waves"))
    }

    @Test
    fun parentSeesTheChildsBatch() {
        val overview = openBatch("9000000003")
        assertEquals("Physics XII", overview.text(R.id.tv_batch_name))
        assertFalse(overview.shown(R.id.ll_students_section))
    }

    @Test
    fun announcementDownloadOpensItsFileOrAsksForStorage() {
        val overview = openBatch("9000000002")
        overview.click(R.id.iv_download)
        // Without storage granted, the click first asks for the permission, which Robolectric
        // records as a started intent with this action.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, startedIntent(overview).action)
        // Answering request code 1 as denied shows the storage toast.
        overview.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(overview.getString(R.string.storage_permission_for_announcements), ShadowToast.getTextOfLatestToast())

        // With the permission granted, the same click starts AttachmentsActivity with the file's
        // full URL under the server's base URL.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        overview.click(R.id.iv_download)
        assertEquals(listOf(app.baseUrl + "files/waves-test-syllabus.txt"),
            startedIntent(overview).getStringArrayListExtra(AttachmentsActivity.PARAM_ATTACHMENT_URLS))
    }

    @Test
    fun ownerEditsTheBatch() {
        val owner = openBatch("9000000001")
        owner.click(R.id.iv_edit_batch)
        val edit = startedIntent(owner)
        assertEquals(BatchSettingsActivity::class.java.name, edit.component!!.className)
        // getIntExtra falls back to 0, so reading 12311 shows the extra was sent.
        assertEquals(12311, edit.getIntExtra("param_type", 0))
    }

    @Test
    fun coownerDoesOnlyWhatTheOwnerAllows() {
        val coowner = openBatch("9000000009")
        coowner.click(R.id.iv_edit_batch)
        // The co-owner's edit is refused with a toast and starts nothing. Adding students below is
        // allowed, while adding faculty is refused.
        assertEquals(coowner.getString(R.string.faculty_access_error), ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(coowner.requireActivity()).nextStartedActivity)
        coowner.click(R.id.ll_add_students)
        assertEquals(AddStudentFromContactsActivity::class.java.name, startedIntent(coowner).component!!.className)
        coowner.click(R.id.ll_add_faculty)
        assertEquals(coowner.getString(R.string.this_activity_can_performed_by_owner), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun archivedBatchShowsItsBannerAndTheOwnerUnarchivesIt() {
        // Physics XI is the archived batch in this data.
        val overview = openBatch("9000000001", "Physics XI")
        assertTrue(overview.shown(R.id.ll_archived))
        assertFalse(overview.shown(R.id.iv_share))
        // In an archived batch, the attendance action becomes the unarchive action.
        assertEquals("Unarchive batch", overview.text(R.id.tv_attendance_action))
        overview.click(R.id.iv_edit_batch)
        assertEquals(overview.getString(R.string.archive_batch), ShadowToast.getTextOfLatestToast())

        overview.click(R.id.tv_attendance_action)
        // Confirms the dialog. settle then waits for the archive request and the refetch that
        // follows it.
        clickDialogButton(R.id.btn_positive)
        overview.settle()
        assertEquals("Batch unarchived", ShadowToast.getTextOfLatestToast())
        assertFalse(overview.shown(R.id.ll_archived))
        // The change reached the server data: the batch at index 1 now has isArchive 0.
        assertEquals(0, app.server.data().getAsJsonArray("batches")[1].asJsonObject["isArchive"].asInt)
    }

    @Test
    fun pullAndBatchEventsFetchTheBatchAgain() {
        val overview = openBatch("9000000001")
        val name = overview.requireView().findViewById<TextView>(R.id.tv_batch_name)
        // Cleared so the awaits below can tell that a refetch has filled the name again.
        name.text = ""
        val swipe = overview.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        await { name.text.isNotEmpty() }
        assertEquals("Physics XII", name.text.toString())

        name.text = ""
        (app as ClassplusApplication).getRxBus().send(BatchUpdatedEvent())
        await { name.text.isNotEmpty() }
        // A code event switches the overview to that code's batch. PHY11 is Physics XI, which is
        // archived, so its banner shows.
        app.getRxBus().send(BatchCodeUpdatedEvent("PHY11"))
        await { name.text.toString() == "Physics XI" }
        overview.settle()
        assertTrue(overview.shown(R.id.ll_archived))
    }

    @Test
    fun anOverviewShownAgainHandlesEachChangeOnce() {
        val overview = openBatch("9000000001")
        // Detaching and attaching destroys and recreates the view on the same fragment instance.
        overview.parentFragmentManager.beginTransaction().detach(overview).commitNow()
        overview.parentFragmentManager.beginTransaction().attach(overview).commitNow()
        overview.settle()
        val fetches = mutableListOf<LoadingState?>()
        // Records each status of the details state. The list is cleared afterwards because
        // observeForever delivers the current value at once.
        ViewModelProvider(overview, overview.vmFactory).get(BatchDetailsViewModel::class.java).getBatchDetailsLiveData().observeForever { fetches += it.status }
        fetches.clear()
        (app as ClassplusApplication).getRxBus().send(BatchUpdatedEvent())
        overview.settle()
        // One event must give exactly one loading and one success. Observers added again on
        // reattach would add more entries.
        assertEquals(listOf(LoadingState.LOADING, LoadingState.SUCCESS), fetches)

        ShadowToast.reset()
        overview.requireView().findViewById<View>(R.id.ll_live_stream).findViewById<View>(R.id.iv_options).performClick()
        // Option 2 of the live menu deletes, and the positive button confirms it. A single delete
        // must show exactly one toast.
        clickDialogButton(R.id.tv_option_2)
        clickDialogButton(R.id.btn_positive)
        overview.settle()
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun changesInTheBatchsSettingsShowOnComingBack() {
        val overview = openBatch("9000000001")
        overview.click(R.id.iv_edit_batch)
        val settings = Robolectric.buildActivity(BatchSettingsActivity::class.java, startedIntent(overview)).setup().get()
        // Waits until the settings screen has loaded its tabs before anything is clicked.
        await { settings.binding.tabsList.adapter != null }
        // Clicks a settings control and waits for its request. When confirm is set, it clicks the
        // dialog's positive button, idles the main looper so the dialog's work runs, and waits
        // again. Finally it lets the overview settle.
        val act = { view: View, confirm: Boolean ->
            view.performClick()
            await { !settings.isLoading() }
            if (confirm) {
                (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                shadowOf(Looper.getMainLooper()).idle()
                await { !settings.isLoading() }
            }
            overview.settle()
        }
        // The first archive click archives the batch and the second unarchives it. After each, the
        // overview follows.
        act(settings.binding.archiveButton, true)
        assertTrue(overview.shown(R.id.ll_archived))
        act(settings.binding.archiveButton, true)
        assertFalse(overview.shown(R.id.ll_archived))
        assertEquals("Mark attendance", overview.text(R.id.tv_attendance_action))
        // Removing the first co-owner needs no confirmation, and Dev Malhotra drops from the
        // faculty names.
        act(ItemBatchCoownerBinding.bind(settings.binding.coownersLayout.getChildAt(0)).removeButton, false)
        assertEquals("Asha Verma, Leela Nair", overview.text(R.id.tv_faculty_names))
    }

    @Test
    fun deletingTheLiveClassCancelsItOnTheServer() {
        val overview = openBatch("9000000001")
        overview.requireView().findViewById<View>(R.id.ll_live_stream).findViewById<View>(R.id.iv_options).performClick()
        clickDialogButton(R.id.tv_option_2)
        clickDialogButton(R.id.btn_positive)
        overview.settle()
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast())
        await { !overview.shown(R.id.ll_live_stream) }
        // The live class with id 1 is gone from the server data.
        assertEquals(false, app.server.data().getAsJsonArray("liveClasses").any { it.asJsonObject["id"].asInt == 1 })
    }

    @Test
    fun shareSendsTheBatchsMessage() {
        val overview = openBatch("9000000001")
        overview.click(R.id.iv_share)
        val chooser = startedIntent(overview)
        // Shared through a chooser, so the message sits in the wrapped intent's text.
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Join Physics XII at Bright Minds Academy with the batch code PHY12",
            chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun unknownCodeShowsTheServersErrorAndAFailedRefetchKeepsTheOverview() {
        val home = openHome("9000000001")
        // A deeplink to the batch screen with a code that matches no batch.
        val intent = DeeplinkNavigator.getDeeplinkIntent(home, DeeplinkModel(screen = "BATCH_DETAILS", paramOne = "NOPE1"))
        val screen = Robolectric.buildActivity(BatchDetailsActivity::class.java, intent).setup().get()
        val error = screen.findViewById<TextView>(R.id.error_text)
        await { error.isShown }
        assertEquals("No batch has the code NOPE1", error.text.toString())
        // On that error, no overview fragment is added.
        assertNull(screen.supportFragmentManager.findFragmentByTag(BatchDetailsFragment.TAG))

        val overview = openBatch(home, "Physics XII")
        // A code event for an unknown batch fails its refetch. The overview keeps the batch it
        // shows, and the refresh indicator ends up off.
        app.getRxBus().send(BatchCodeUpdatedEvent("NOPE1"))
        overview.settle()
        assertEquals("Physics XII", overview.text(R.id.tv_batch_name))
        assertFalse(overview.requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout).isRefreshing)
    }

    @Test
    fun scoreboardShowsBothPartsOfItsSecondInfo() {
        val overview = openBatch("9000000001")
        // Fed straight to onBatchLoaded without the server, with only the scoreboard summary set.
        // The heading and subHeading of info2 land in two separate views.
        overview.onBatchLoaded(Gson().fromJson("""{"scoreboardSummary": {"title": "Peer challenge",
            "scoreboardCard": {"info2": {"heading": "120 points", "subHeading": "This week"}}}}""", BatchList::class.java))
        assertEquals(listOf("Peer challenge", "120 points", "This week"),
            listOf(R.id.tv_scoreboard_title, R.id.tv_info_two_text, R.id.tv_info_two_sub_heading).map { overview.text(it) })
    }
}
