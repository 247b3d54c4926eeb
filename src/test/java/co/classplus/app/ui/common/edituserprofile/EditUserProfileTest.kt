/*
 * Drives the profile edit form under Robolectric against the test application's server. Each test
 * opens a student's profile, taps a section's edit action and builds the EditUserProfile activity
 * from the intent the profile started. Assertions read the form's rows, the popup balloons and
 * dialogs it raises, and the stored user record. A save is checked both in the stored data and,
 * for basic details, back on the refreshed profile screen. The list helpers come from
 * UserProfileActivityTest, which lays lists out so their rows exist to be read.
 */
package co.classplus.app.ui.common.edituserprofile

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.InputType
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.TestClassplusApplication
import co.classplus.app.TestClassplusApplication.Companion.await
import co.classplus.app.ui.common.userprofile.UserProfileActivity
import co.classplus.app.ui.common.userprofile.UserProfileActivityTest.Companion.fields
import co.classplus.app.ui.common.userprofile.UserProfileActivityTest.Companion.openProfile
import co.classplus.app.ui.common.userprofile.UserProfileActivityTest.Companion.page
import co.classplus.app.ui.common.userprofile.UserProfileActivityTest.Companion.rows
import co.classplus.app.ui.common.userprofile.UserProfileActivityTest.Companion.shown
import co.classplus.app.ui.common.userprofile.UserProfileActivityTest.Companion.text
import co.jarvis.seth.R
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
import ui.profile.info.InfoFragment

@RunWith(RobolectricTestRunner::class)
class EditUserProfileTest {

    /**
     * A getter rather than a stored value, so each read goes to the application of the test now
     * running.
     */
    private val server get() = (RuntimeEnvironment.getApplication() as TestClassplusApplication).server

    /**
     * Looked up again on each call, so assertions see what the last save wrote; first throws if no
     * user has id 201.
     */
    private fun student() = server.data().getAsJsonArray("users").map { it.asJsonObject }.first { it.get("id").asInt == 201 }

    /** The student's profile, and the edit form of its section (0 basic details, 2 documents) from the section's edit action. */
    private fun openForm(index: Int): Pair<UserProfileActivity, EditUserProfile> {
        val profile = openProfile("9000000002")
        // A lambda rather than a list, because clicking a header rebinds the sections and their
        // rows must be laid out and read again.
        val sections = { (profile.page<InfoFragment>().requireView() as RecyclerView).rows() }
        // Only the first section starts open, and a closed section shows no edit action, so any
        // other section is expanded by its header first.
        if (index != 0) sections()[index].findViewById<View>(R.id.layout_header).performClick()
        sections()[index].findViewById<View>(R.id.editLayout).performClick()
        // peek leaves the intent queued, so a later step can still consume it to hand the profile
        // a result. The form is built from that same intent, so it receives the section id the
        // profile sent.
        val form = Robolectric.buildActivity(EditUserProfile::class.java, shadowOf(profile).peekNextStartedActivity()).setup().get()
        // The form loads its section asynchronously, so rows read before it is set would be empty.
        await { form.section != null }
        return profile to form
    }

    private fun EditUserProfile.rows() = binding.fields.rows()

    /**
     * Takes focus before typing, as a person would.
     */
    private fun View.edit(text: String) = findViewById<EditText>(R.id.value).apply { requestFocus() }.setText(text)

    /**
     * Runs queued main-thread work, such as showing the dialog a date click opens, before the test
     * reads it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The form shows its info and upload prompts as popup windows, so the latest popup's text is
     * the message to check.
     */
    private fun latestBalloon() = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView as TextView

    @Test
    fun fieldsShowByTypeWithTheMandatoryMarkerAndTheLockedField() {
        val (_, form) = openForm(0)
        val rows = form.rows()
        assertEquals(listOf("Name", "Mobile", "Email", "Date of birth", "Roll number", "New email id", "Gender", "Class", "Marks in class X (%)"),
            rows.map { it.text(R.id.title) })
        // Destructuring takes the first five rows; rows 5 to 8 are read by index.
        val (name, mobile, email, birth, roll) = rows
        assertEquals(listOf(true, false, false), listOf(name, mobile, email).map { it.shown(R.id.mandatory) })
        assertEquals(listOf(true, false), listOf(name, mobile).map { it.findViewById<EditText>(R.id.value).isEnabled })
        // The input type follows the field type: the email variation, a plain number, and a
        // decimal number for the percentage field.
        assertEquals(listOf(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL),
            listOf(email, roll, rows[8]).map { it.findViewById<EditText>(R.id.value).inputType })
        // A date field hides its text input and shows the stored value in a date label instead.
        assertEquals(listOf(false, true, "2008-05-14"), listOf(birth.shown(R.id.inputLayout), birth.shown(R.id.date), birth.text(R.id.date)))
        val gender = rows[6].findViewById<RadioGroup>(R.id.radio_group)
        assertEquals("Male", gender.findViewById<RadioButton>(gender.checkedRadioButtonId).text)
        // Position 0 of the dropdown is a prompt entry, so the stored class shows as the selected
        // item, not the first.
        assertEquals(listOf("Pick your class", "XII"), rows[7].findViewById<Spinner>(R.id.drop_down).let { listOf(it.getItemAtPosition(0), it.selectedItem) })
        assertEquals("name@example.com", rows[5].findViewById<EditText>(R.id.value).hint)
        // Only the new-email field carries the info icon, and tapping it shows the required-field
        // message in a balloon.
        assertEquals(listOf(false, true), listOf(email, rows[5]).map { it.shown(R.id.email_info) })
        rows[5].findViewById<View>(R.id.email_info).performClick()
        assertEquals(form.getString(R.string.new_email_id_is_required_msg), latestBalloon().text)
    }

    @Test
    fun editsAreSavedAndTheProfileShowsThem() {
        val (profile, form) = openForm(0)
        val rows = form.rows()
        // Save stays disabled until a field changes.
        assertFalse(form.binding.saveButton.isEnabled)
        rows[0].edit("Rohan K Gupta")
        rows[6].findViewById<RadioGroup>(R.id.radio_group).getChildAt(0).performClick()
        rows[3].findViewById<View>(R.id.date).performClick()
        idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply { updateDate(2008, 5, 20) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        form.binding.saveButton.performClick()
        // The form finishes only once the save is done, so waiting on it orders the check of
        // stored data. The mobile is asserted unchanged because its row is locked.
        await { form.isFinishing }
        assertEquals(listOf("Rohan K Gupta", "Female", "2008-06-20", "9000000002"), listOf("name", "gender", "dob", "mobile").map { student().get(it).asString })
        // Hands RESULT_OK back to the profile for the edit intent it started, after which the
        // profile reloads and shows the new name.
        shadowOf(profile).receiveResult(shadowOf(profile).nextStartedActivity, Activity.RESULT_OK, null)
        await { profile.profile?.metaData?.name == "Rohan K Gupta" }
        assertEquals("Rohan K Gupta", profile.binding.nameText.text.toString())
        // On the profile the roll number is not listed, so indices 0, 3 and 4 are name, date of
        // birth and gender.
        val shown = (profile.page<InfoFragment>().requireView() as RecyclerView).rows()[0].fields().map { it.text(R.id.value) }
        assertEquals(listOf("Rohan K Gupta", "2008-06-20", "Female"), listOf(shown[0], shown[3], shown[4]))
    }

    @Test
    fun aDocumentIsChosenUploadedAndSavedWhileAHeldOneKeepsItsReference() {
        val (_, form) = openForm(2)
        val (idProof, marksheet) = form.rows()
        // A held document offers viewing and an empty one offers upload.
        assertEquals(listOf("View file", "Upload"), listOf(idProof, marksheet).map { it.text(R.id.upload_button) })
        idProof.findViewById<View>(R.id.upload_button).performClick()
        assertEquals("https://files.example.com/rohan-id.pdf", shadowOf(form).nextStartedActivity.data.toString())
        // typed over a held file, the field keeps the file's reference
        idProof.edit("my id")
        assertEquals("https://files.example.com/rohan-id.pdf", form.section!!.subSections!![0].value)
        marksheet.findViewById<View>(R.id.upload_button).performClick()
        // An empty document's upload first shows a balloon, and tapping it starts the system
        // content picker.
        latestBalloon().apply { assertEquals(form.getString(R.string.choose_file_to_upload), text) }.performClick()
        val chooser = shadowOf(form).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        val uri = Uri.parse("content://documents/marks.pdf")
        // Robolectric serves these bytes for the picked content uri, so the upload sends them.
        shadowOf(form.contentResolver).registerInputStream(uri, "Marks: 91".byteInputStream())
        shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(uri))
        // The upload runs asynchronously and replaces the field's value with the server's link
        // when done; the button then switches to viewing.
        await { form.section!!.subSections!![1].value!!.startsWith("http") }
        val url = form.section!!.subSections!![1].value!!
        assertTrue(url.endsWith("-marks.pdf"))
        assertEquals("View file", form.rows()[1].text(R.id.upload_button))
        form.binding.saveButton.performClick()
        await { form.isFinishing }
        // The new link is stored for the marksheet and the held link for the id proof. Reading the
        // new link back shows that the uploaded bytes were kept.
        assertEquals(listOf(url, "https://files.example.com/rohan-id.pdf"), listOf("marksheet", "idProof").map { student().get(it).asString })
        assertEquals("Marks: 91", java.net.URL(url).readText())
    }
}
