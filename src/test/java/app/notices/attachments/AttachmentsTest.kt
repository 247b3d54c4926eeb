/*
 * Robolectric checks of the attachments screen, reached as a student. openAttachments grants
 * storage write permission and picks the batch from the drawer. It then builds the batch details
 * activity from the intent home started, waits for that screen's download icon and builds the
 * attachments activity from the intent the icon's tap starts. Each test taps the first attachment
 * row and reads the activity started next, once with a working server and once with the stub
 * server stopped.
 */
package app.notices.attachments

import android.Manifest
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.TestClassplusApplication
import co.classplus.app.TestClassplusApplication.Companion.await
import co.classplus.app.TestClassplusApplication.Companion.openHome
import co.classplus.app.ui.common.batchdetails.BatchDetailsActivity
import co.classplus.app.ui.common.pdfview.PdfViewerActivity
import app.batch.timing.BatchDetailsFragment
import co.jarvis.seth.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AttachmentsTest {
    private val app = RuntimeEnvironment.getApplication() as TestClassplusApplication

    /** A student's batch from the drawer; its announcement's download opens the attachments, listed by file name. */
    private fun openAttachments(): AttachmentsActivity {
        // Storage write permission is granted up front, before any screen of the download flow
        // opens.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val home = openHome("9000000002")
        val menu = home.findViewById<RecyclerView>(R.id.drawer_recycler)
        menu.measure(0, 0)
        menu.layout(0, 0, 800, 2000)
        (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.first { it.text == "Physics XII" }.performClick()
        val batch = Robolectric.buildActivity(BatchDetailsActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // isShown is true only when the icon and all its ancestors are visible, so this waits for
        // the fragment's content to be fully on screen, not just created.
        await { batch.supportFragmentManager.findFragmentByTag(BatchDetailsFragment.TAG)?.view?.findViewById<View>(R.id.iv_download)?.isShown == true }
        batch.findViewById<View>(R.id.iv_download).performClick()
        return Robolectric.buildActivity(AttachmentsActivity::class.java, shadowOf(batch).nextStartedActivity).setup().get()
    }

    private fun row(screen: AttachmentsActivity) = screen.findViewById<ViewGroup>(R.id.attachment_list).getChildAt(0) as TextView

    @Test
    fun theDownloadedAttachmentOpensWithTheViewer() {
        val screen = openAttachments()
        assertEquals("waves-test-syllabus.txt", row(screen).text.toString())
        row(screen).performClick()
        // The download finishes asynchronously. peek leaves the intent in the queue, so the next
        // line can still read it.
        await { shadowOf(screen).peekNextStartedActivity() != null }
        val view = shadowOf(screen).nextStartedActivity
        // The downloaded file opens with a view intent of plain-text type, through a content URI
        // whose authority is the app's file provider.
        assertEquals(listOf("android.intent.action.VIEW", "text/plain", "co.jarvis.seth.provider"), listOf(view.action, view.type, view.data!!.authority))
        // Reading the URI through the content resolver gives back the contents of the downloaded
        // file.
        assertEquals("Unit test: chapters 14 and 15", app.contentResolver.openInputStream(view.data!!)!!.reader().readText())
    }

    @Test
    fun aFailedDownloadToastsAndOpensTheAttachmentInThePdfViewer() {
        val screen = openAttachments()
        // Stopping the server makes the next download fail.
        app.server.stop()
        row(screen).performClick()
        await { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(screen.getString(R.string.downloading_failed_try_again), ShadowToast.getTextOfLatestToast())
        val viewer = shadowOf(screen).nextStartedActivity
        assertEquals(PdfViewerActivity::class.java.name, viewer.component!!.className)
        // On failure the viewer is given the file's URL on the server: the base URL, then
        // "files/", then the file name.
        assertEquals(app.baseUrl + "files/waves-test-syllabus.txt", viewer.getStringExtra("PARAM_DOC_URL"))
    }
}
