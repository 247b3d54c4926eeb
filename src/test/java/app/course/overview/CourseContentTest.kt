/*
 * Robolectric tests for the parts of the course screen that start other screens or files: the
 * upcoming live-class menu, the free content rows, a free video's offline download, the buyer's
 * receipt, and the certificate and installment links. Started activities are read in order with
 * next(), and each call consumes one. Storage permission requests are answered with answerStorage,
 * which sends the screen a permission result built by hand. The download test holds the test
 * server's lock while it starts and cancels a download, then releases it and waits for the screen
 * to settle.
 */
package app.course.overview

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import co.classplus.app.ClassplusApplication
import co.classplus.app.TestClassplusApplication
import co.classplus.app.TestClassplusApplication.Companion.await
import co.classplus.app.TestClassplusApplication.Companion.openCourse
import co.classplus.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.classplus.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.classplus.app.ui.common.pdfview.PdfViewerActivity
import co.classplus.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.classplus.app.ui.student.cms.instructions.InstructionsActivity
import co.classplus.app.ui.student.cms.web.CMSWebviewActivity
import co.classplus.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import co.jarvis.seth.R
import dialogs.ConfirmationDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The course overview's live-class menu, free content and its downloads, the receipt and the course's links. */
@RunWith(RobolectricTestRunner::class)
class CourseContentTest {

    private val app get() = RuntimeEnvironment.getApplication() as TestClassplusApplication


    /**
     * The one CourseOverviewFragment in the activity. first throws if it has not been added yet.
     */
    private val OnlineBatchDetailActivity.overview get() = supportFragmentManager.fragments.first { it is CourseOverviewFragment } as CourseOverviewFragment

    /**
     * The declared non-null return type makes a missing intent fail right here, not at a later
     * use.
     */
    private fun OnlineBatchDetailActivity.next(): Intent = shadowOf(this).nextStartedActivity

    /** The system's answer to the screen's storage permission request. */
    private fun OnlineBatchDetailActivity.answerStorage(granted: Boolean) {
        // The permission request appears as a started activity, so it must be the next unread
        // intent.
        val request = next()
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.action)
        // Replies with one permission name and one result, so the screen receives a granted or
        // denied answer. Tests that need the permission to stay granted also call
        // grantPermissions.
        shadowOf(this).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS",
                intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED)))
    }

    /**
     * Lays the list out by hand so its rows exist before getChildAt. index counts rows from the
     * top.
     */
    private fun OnlineBatchDetailActivity.freeContentRow(index: Int): View {
        val list = findViewById<RecyclerView>(R.id.rv_free_content)
        list.measure(0, 0)
        list.layout(0, 0, 800, 2000)
        return list.getChildAt(index)
    }

    /**
     * Opens the menu on one upcoming-class page and picks an option by view id from the sheet that
     * opens. page is the pager's child index.
     */
    private fun liveSheetOption(course: OnlineBatchDetailActivity, page: Int, option: Int) {
        course.findViewById<ViewPager>(R.id.view_pager).getChildAt(page).findViewById<View>(R.id.iv_upcoming_menu).performClick()
        ShadowDialog.getLatestDialog().findViewById<View>(option).performClick()
    }

    @Test
    fun liveClassMenuEditsDuplicatesSharesAndDeletes() {
        // The course owner, who gets the edit, duplicate, share and delete options.
        val course = openCourse("9000000001")
        liveSheetOption(course, 1, R.id.tv_option_1)
        val edit = course.next()
        // The duplicate flag is read with a default of true, so false proves the extra was sent as
        // false.
        assertEquals(listOf(AgoraLiveClassesActivity::class.java.name, "702", false),
            listOf(edit.component!!.className, edit.getStringExtra("PARAM_LIVE_ID"), edit.getBooleanExtra("PARAM_IS_DUPLICATE", true)))
        // The live-class screen lists the extras it received in detail_text.
        val screen = Robolectric.buildActivity(AgoraLiveClassesActivity::class.java, edit).setup().get()
        assertTrue(screen.findViewById<TextView>(R.id.detail_text).text.contains("PARAM_LIVE_ID: 702"))
        liveSheetOption(course, 1, R.id.tv_option_2)
        // Read with a default of false this time, so true proves the option sent true.
        assertTrue(course.next().getBooleanExtra("PARAM_IS_DUPLICATE", false))
        liveSheetOption(course, 1, R.id.tv_option_4)
        assertEquals("https://brightminds.example/live/702",
            course.next().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        liveSheetOption(course, 1, R.id.tv_option_3)
        // Confirms the delete dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Deleting class 702 drops the pager from three pages to two.
        await { course.findViewById<ViewPager>(R.id.view_pager).adapter!!.count == 2 }
        assertFalse(app.server.data().getAsJsonArray("liveClasses").any { it.asJsonObject["id"].asInt == 702 })
    }

    @Test
    fun freeContentOpensAsTheCodeRoutesItAndATestAsksForStorageFirst() {
        val course = openCourse("9000000002")
        // Row 0 is a video. Its URL is the server's base URL plus the file path.
        course.freeContentRow(0).performClick()
        val video = course.next()
        assertEquals(OnlineExoPlayerActivity::class.java.name, video.component!!.className)
        assertEquals(app.baseUrl + "files/live-1.m3u8", video.getStringExtra("PARAM_VIDEO_URL"))
        // Returns a cancelled result from the player before the next row is tried.
        shadowOf(course).receiveResult(video, Activity.RESULT_CANCELED, null)
        course.freeContentRow(1).performClick()
        assertEquals("https://brightminds.example/d/602", course.next().getStringExtra("PARAM_DOC_URL"))

        // Row 2 is a test. It asks for storage first, and a denial shows a message specific to
        // tests.
        course.freeContentRow(2).performClick()
        course.answerStorage(false)
        assertEquals(course.getString(R.string.storage_permission_required_test_msg), ShadowToast.getTextOfLatestToast())
        course.freeContentRow(2).performClick()
        course.answerStorage(true)
        val test = course.next()
        // Once granted, the test's instructions screen opens for test 603.
        assertEquals(listOf(InstructionsActivity::class.java.name, "603"), listOf(test.component!!.className, test.getStringExtra("PARAM_TEST_ID")))
    }

    @Test
    fun aFreeVideoDownloadsThroughTheOfflineManagerAfterStoragePermissionAndCanBeCancelled() {
        val course = openCourse("9000000002")
        // A lambda, so each call finds the row's action view again after the list rebinds.
        val action = { course.freeContentRow(0).findViewById<TextView>(R.id.tv_row_action) }
        val offline = (app as ClassplusApplication).offlineManager
        // Where the offline manager keeps video 601. It must be absent after the cancel and hold
        // the server's content after a full download.
        val file = offline.offlineFile("601", ".m3u8")
        assertEquals("Download", action().text.toString())
        action().performClick()
        course.answerStorage(false)
        assertEquals(course.getString(R.string.storage_permission_required_pdf_msg), ShadowToast.getTextOfLatestToast())

        // the server holds the download's answer until the person has cancelled it
        synchronized(app.server) {
            action().performClick()
            course.answerStorage(true)
            // Runs posted main-thread work so the row shows its in-progress label.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Downloading…", action().text.toString())
            // Clicking while downloading asks whether to cancel.
            action().performClick()
            // Commits the dialog fragment now, so the lookup by tag "DD" finds it.
            course.overview.childFragmentManager.executePendingTransactions()
            val cancel = course.overview.childFragmentManager.findFragmentByTag("DD") as ConfirmationDialog
            (cancel.dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Outside the lock the server can answer again, so the screen is polled until it is back
        // to Download.
        await { action().text.toString() == "Download" }
        assertFalse(file.exists())

        // The permission is granted beforehand, so this click downloads without asking.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        action().performClick()
        await { action().text.toString() == "Downloaded" }
        assertEquals(app.server.data().getAsJsonArray("files").first { it.asJsonObject["name"].asString == "live-1.m3u8" }.asJsonObject["content"].asString,
            file.readText())
    }

    @Test
    fun aBuyersReceiptDownloadsAfterStoragePermissionAndTheCertificateAndInstallmentLinksOpen() {
        // A user who has bought course 501.
        val course = openCourse("9000000007")
        course.findViewById<View>(R.id.ll_view_receipt).performClick()
        course.answerStorage(false)
        assertEquals(course.getString(R.string.storage_permission_required_for_download), ShadowToast.getTextOfLatestToast())
        course.findViewById<View>(R.id.ll_view_receipt).performClick()
        // Granted before the answer, so the screen's permission check passes when it starts the
        // receipt service.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        course.answerStorage(true)
        // The screen only starts the service. The test builds it from that intent and runs one
        // start command with flags 0 and start id 1.
        Robolectric.buildService(DownloadPaymentReceiptService::class.java, shadowOf(course).nextStartedService).create().startCommand(0, 1)
        // Named after course 501 and buyer 203.
        val receipt = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "receipt-501-203.txt")
        // Polls until the service has written the file.
        await { receipt.length() > 0 }
        assertEquals("Receipt: Physics Crash Course, Rs 4,049 paid online", receipt.readText())

        course.findViewById<View>(R.id.ll_certificate).performClick()
        val certificate = course.next()
        assertEquals(CMSWebviewActivity::class.java.name, certificate.component!!.className)
        assertEquals("https://brightminds.example/course/501/certificate", certificate.getStringExtra("PARAM_CMS_URL"))
        course.findViewById<View>(R.id.layout_installments).performClick()
        assertEquals("https://brightminds.example/course/501/installments", course.next().getStringExtra("PARAM_CMS_URL"))
    }
}
