/*
 * Checks the user profile screen as reached from the home drawer. It covers the tabs, the
 * collapsible info sections and their field rows, contact and document actions, a parent's
 * read-only view, recycled field rows, a tutor's own profile, the batches tab and a load error.
 * The companion holds helpers that other tests import: openProfile walks from home through the
 * drawer to the started profile. rows, fields, text, shown and page read views, and rows lays a
 * list out by hand before any child row is read.
 */
package co.classplus.app.ui.common.userprofile

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.View.MeasureSpec
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import app.profile.batch.BatchesFragment
import co.classplus.app.ClassplusApplication
import co.classplus.app.TestClassplusApplication.Companion.await
import co.classplus.app.TestClassplusApplication.Companion.openHome
import co.classplus.app.TestClassplusApplication.Companion.row
import co.classplus.app.data.model.studentprofile.info.InfoItemModel
import co.classplus.app.ui.common.edituserprofile.EditUserProfile
import co.jarvis.seth.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ui.profile.info.InfoFragment

@RunWith(RobolectricTestRunner::class)
class UserProfileActivityTest {

    /**
     * The info page's root view is itself the list of sections.
     */
    private fun UserProfileActivity.sections() = page<InfoFragment>().requireView() as RecyclerView

    /**
     * Consumes a started intent, so each is read once.
     */
    private fun UserProfileActivity.nextStarted(): Intent = shadowOf(this).nextStartedActivity

    @Test
    fun infoShowsNumberedSectionsTheirFieldsAndTheEditActionWhereAllowed() {
        val profile = openProfile("9000000002")
        assertEquals(listOf("Info", "Batches", "Performance", "Submitted", "Not submitted", "Payments"),
            (0 until profile.binding.tabs.tabCount).map { profile.binding.tabs.getTabAt(it)!!.text.toString() })
        // A var because expanding or collapsing rebinds the list, and its rows must then be read
        // again.
        var sections = profile.sections().rows()
        assertEquals(listOf("1 Basic details", "2 Parents", "3 Documents"), sections.map { it.text(R.id.order) + " " + it.text(R.id.sectionName) })
        // the first is open; the roll number is a field for the edit form only
        assertEquals(listOf("Name: Rohan Gupta", "Mobile: 9000000002", "Email: rohan@example.com", "Date of birth: 2008-05-14",
            "Gender: Male", "Class: XII", "Marks in class X (%): 91.5"),
            sections[0].fields().map { it.text(R.id.title) + ": " + it.text(R.id.value) })
        // Only the open first section shows its edit action here.
        assertEquals(listOf(true, false, false), sections.map { it.shown(R.id.editLayout) })
        // Opening one header does not close the others: opening parents and then closing basic
        // details leaves parents alone open.
        sections[1].findViewById<View>(R.id.layout_header).performClick()
        sections[0].findViewById<View>(R.id.layout_header).performClick()
        sections = profile.sections().rows()
        assertEquals(listOf(false, true, false), sections.map { it.shown(R.id.recyclerView) })
        // The header arrow turns 180 degrees while its section is open.
        assertEquals(listOf(0f, 180f), sections.take(2).map { it.findViewById<View>(R.id.icon).rotation })
        // an open parents section has no edit action
        assertEquals(listOf(false, false, false), sections.map { it.shown(R.id.editLayout) })
        sections[2].findViewById<View>(R.id.layout_header).performClick()
        profile.sections().rows()[2].findViewById<View>(R.id.editLayout).performClick()
        // The edit action sends the section's id, 3 for documents; 0 is only the default used when
        // the extra is missing.
        assertEquals(3, profile.nextStarted().getIntExtra(EditUserProfile.PARAM_SECTION_ID, 0))
    }

    @Test
    fun contactActionsMailCallWithItsEventAndSms() {
        val profile = openProfile("9000000002")
        // The first section's rows begin name, mobile, email, and destructuring skips the name.
        val (_, mobile, email) = profile.sections().rows()[0].fields()
        email.findViewById<View>(R.id.iv_mail).performClick()
        assertEquals("mailto:rohan@example.com", profile.nextStarted().data.toString())
        mobile.findViewById<View>(R.id.iv_call).performClick()
        assertEquals(Intent.ACTION_DIAL to "tel:9000000002", profile.nextStarted().let { it.action to it.data.toString() })
        // A call tap also logs an analytics event, read back from Robolectric's log under the
        // analytics tag.
        assertTrue(ShadowLog.getLogsForTag(Analytics.TAG).any { it.msg.startsWith("profile_call_click") })
        mobile.findViewById<View>(R.id.iv_sms).performClick()
        assertEquals("smsto:9000000002", profile.nextStarted().data.toString())
    }

    @Test
    fun documentsViewOrUploadAndParentsShowWithTheirAddEntry() {
        val profile = openProfile("9000000002")
        // Parents and documents are both opened, and basic details stays open as well.
        profile.sections().rows()[1].findViewById<View>(R.id.layout_header).performClick()
        profile.sections().rows()[2].findViewById<View>(R.id.layout_header).performClick()
        val (_, parents, documents) = profile.sections().rows()
        val (idProof, marksheet) = documents.fields().map { it.findViewById<TextView>(R.id.documentUploadButton) }
        assertEquals(listOf("View file", "Upload file"), listOf(idProof.text, marksheet.text).map { it.toString() })
        idProof.performClick()
        assertEquals("https://files.example.com/rohan-id.pdf", profile.nextStarted().data.toString())
        marksheet.performClick()
        // Uploading from the profile opens the documents section's edit form rather than picking a
        // file here.
        assertEquals(3, profile.nextStarted().getIntExtra(EditUserProfile.PARAM_SECTION_ID, 0))
        // The parents list ends in an empty entry that only offers adding a parent; adding opens
        // the parents section, id 2, for editing.
        val (parent, empty) = parents.fields()
        assertEquals("Meera Shah 9000000003", parent.text(R.id.title) + " " + parent.text(R.id.value))
        assertEquals(listOf(true, true, true, true), listOf(R.id.user_icon, R.id.iv_call, R.id.iv_sms, R.id.iv_more).map { parent.shown(it) })
        assertEquals(listOf(false, false, true), listOf(R.id.ll_data, R.id.tv_message, R.id.ll_add_parent).map { empty.shown(it) })
        empty.findViewById<View>(R.id.ll_add_parent).performClick()
        assertEquals(2, profile.nextStarted().getIntExtra(EditUserProfile.PARAM_SECTION_ID, 0))
        parent.findViewById<View>(R.id.user_icon).performClick()
        // The parent's icon opens that parent's profile by user id.
        assertEquals(301, profile.nextStarted().getIntExtra(UserProfileActivity.PARAM_USER_ID, 0))
    }

    @Test
    fun parentSeesTheChildsProfileReadOnlyAndNoParentsWhenNoneIsLinked() {
        // Signed in as the parent, the profile shown is the linked child's.
        val profile = openProfile("9000000003")
        assertEquals("Rohan Gupta", profile.binding.nameText.text.toString())
        val (basic, parents) = profile.sections().rows()
        assertEquals(false, basic.shown(R.id.editLayout))
        // The child's mobile shows no call or sms actions to a parent.
        assertEquals(listOf(false, false), listOf(R.id.iv_call, R.id.iv_sms).map { basic.fields()[1].shown(it) })
        // The loaded model is changed in place, so the two empty parent entries show the next time
        // the section is bound.
        profile.profile!!.sections!![1].subSections!!.apply {
            clear()
            repeat(2) { add(InfoItemModel(type = "PARENT")) }
        }
        parents.findViewById<View>(R.id.layout_header).performClick()
        val (first, second) = profile.sections().rows()[1].fields()
        assertEquals("No parents added yet", first.text(R.id.tv_message))
        // Of several empty entries only the first shows the message, and the rest are gone.
        assertEquals(listOf(true, View.GONE), listOf(first.shown(R.id.tv_message), second.visibility))
    }

    /** A row of the section's fields bound to these positions in turn, as a recycled row is. */
    private fun View.fieldRow(vararg positions: Int) = findViewById<RecyclerView>(R.id.recyclerView).row(*positions)

    @Test
    fun aFieldRowShownAgainShowsAndOpensItsNewFieldOnly() {
        val profile = openProfile("9000000003")
        profile.profile!!.sections!![1].subSections!!.apply {
            clear()
            // Two empty parents, a linked parent, a student and an email are mixed so that each
            // row can be rebound between kinds.
            addAll(listOf(InfoItemModel(type = "PARENT"), InfoItemModel(type = "PARENT"),
                InfoItemModel(301, "Meera Shah", type = "PARENT", value = "9000000003", isValueEditable = 1),
                InfoItemModel(202, "Sibling", type = "STUDENT", value = "Tara Shah"), InfoItemModel(type = "EMAIL", value = "meera@example.com")))
        }
        profile.sections().rows()[1].findViewById<View>(R.id.layout_header).performClick()
        val (basic, parents) = profile.sections().rows()
        val last = basic.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount - 1
        // Rebinding the last basic-details row to position 0 must drop the footer that only the
        // last row shows.
        assertEquals(false, basic.fieldRow(last, 0).shown(R.id.sectionFooter))
        // A student bound after two empty entries must be visible, show its data and hide the
        // empty message.
        val student = parents.fieldRow(0, 1, 3)
        assertEquals(listOf(true, true, false), listOf(student.visibility == View.VISIBLE, student.shown(R.id.ll_data), student.shown(R.id.tv_message)))
        // An email row rebound to the student must lose the mail action.
        assertEquals(false, parents.fieldRow(4, 3).shown(R.id.iv_mail))
        // The row is clicked as the student, then rebound to the parent: its icon starts nothing,
        // and the row rebound to the student opens that student's profile.
        parents.fieldRow(3, 2).performClick()
        parents.fieldRow(2, 3).findViewById<View>(R.id.user_icon).performClick()
        assertNull(shadowOf(profile).nextStartedActivity)
        parents.fieldRow(2, 3).performClick()
        assertEquals(202, profile.nextStarted().getIntExtra(UserProfileActivity.PARAM_USER_ID, 0))
    }

    @Test
    fun tutorsOwnProfileHasItsInfoWithPlaceholdersForEmptyFields() {
        val home = openHome("9000000001")
        home.findViewById<View>(R.id.profile_image).performClick()
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        await { profile.profile != null }
        // A tutor's own profile has only the info tab.
        assertEquals(1, profile.binding.tabs.tabCount)
        val birthday = profile.sections().rows()[0].fields()[3]
        assertEquals("Date of birth", birthday.text(R.id.title))
        // An empty field shows a placeholder of spaced underscores rather than a blank.
        assertTrue(birthday.text(R.id.value).startsWith("_ _ _"))
    }

    @Test
    fun batchesShowTheProgressAndARowItsDetails() {
        val profile = openProfile("9000000002")
        // Page 1 is the batches tab.
        profile.binding.pager.currentItem = 1
        val rows = (profile.page<BatchesFragment>().requireView() as RecyclerView).rows()
        assertEquals(listOf("Physics XII PHY12 4 of 5 tests submitted", "Physics XI PHY11 1 of 2 tests submitted"),
            rows.map { listOf(R.id.batch_name, R.id.batch_code, R.id.progress_text).joinToString(" ") { id -> it.text(id) } })
        // The bar's fraction as a percentage: 4 of 5 tests submitted gives 80.
        assertEquals(80, rows[0].findViewById<android.widget.ProgressBar>(R.id.batch_progress).let { it.progress * 100 / it.max })
        rows[0].performClick()
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Tests submitted: 4\nTests pending: 1", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun aUserTheServerDoesNotHoldShowsTheError() {
        (RuntimeEnvironment.getApplication() as ClassplusApplication).apiService.selectedStudentId = 202
        val profile = openProfile("9000000003")
        // The server's message is shown both in the error view and as a toast.
        assertEquals("No user 202", profile.binding.errorText.text.toString())
        assertEquals("No user 202", ShadowToast.getTextOfLatestToast())
    }
    companion object {
        /** Home as the account, then the drawer's "Profile", as a person opens it. */
        fun openProfile(mobile: String): UserProfileActivity {
            val home = openHome(mobile)
            val menu = home.findViewById<RecyclerView>(R.id.drawer_recycler)
            // The drawer list is laid out at a fixed size so its option rows exist to be searched
            // by text.
            menu.measure(0, 0)
            menu.layout(0, 0, 800, 2000)
            (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.first { it.text == "Profile" }.performClick()
            val profile = Robolectric.buildActivity(UserProfileActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
            // Returns on either outcome, a loaded profile or the error view, so error tests can
            // use this helper too.
            await { profile.profile != null || profile.binding.errorText.visibility == View.VISIBLE }
            return profile
        }

        /** The list laid out whole: its rows. */
        fun RecyclerView.rows(): List<View> {
            // Without an item animator, rows are placed at once rather than left in pending
            // animations.
            itemAnimator = null
            // An exact width and an unbounded height lay out every row, not just those that would
            // fit a screen.
            measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            layout(0, 0, 720, measuredHeight)
            return (0 until childCount).map { getChildAt(it) }
        }

        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

        fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

        fun View.fields() = findViewById<RecyclerView>(R.id.recyclerView).rows()

        /**
         * Reified so the filter can test the fragment class; first throws if that page has not
         * been created yet.
         */
        inline fun <reified T : Fragment> UserProfileActivity.page(): T =
            supportFragmentManager.fragments.filterIsInstance<T>().first()
    }
}
