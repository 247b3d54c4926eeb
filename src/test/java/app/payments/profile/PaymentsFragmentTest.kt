/*
 * Robolectric checks of the payments page in the user profile, both for a student viewing their
 * own fees and for tutors or faculty viewing a student's. Profiles open through the imported
 * openProfile, or for a tutor through the drawer row bearing the student's name. payments then
 * switches the pager and waits until refreshing stops and either rows or the empty state appear.
 * user reaches the stub server's private db field by reflection. The object it returns is the one
 * held in that field, and Gson's getAsJsonArray returns the member itself, so a test's edits to a
 * user reach the data the server answers from. Sheets opened by tapping rows are read through the
 * latest dialog, and the screens the page starts are read from the shadow's started-for-result
 * queue.
 */
package app.payments.profile

import android.Manifest
import android.app.Activity
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import apiserver.StubServer
import co.classplus.app.TestClassplusApplication
import co.classplus.app.TestClassplusApplication.Companion.await
import co.classplus.app.TestClassplusApplication.Companion.openHome
import co.classplus.app.ui.common.userprofile.UserProfileActivity
import co.classplus.app.ui.common.userprofile.UserProfileActivityTest.Companion.openProfile
import co.classplus.app.ui.common.userprofile.UserProfileActivityTest.Companion.page
import co.classplus.app.ui.common.userprofile.UserProfileActivityTest.Companion.rows
import co.classplus.app.ui.common.userprofile.UserProfileActivityTest.Companion.text
import co.classplus.app.ui.common.userprofile.paymentsfragment.paymentslisting.PaymentsListingActivity
import co.classplus.app.ui.student.payfee.PayFeeActivity
import co.classplus.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import co.classplus.app.ui.tutor.feemanagement.feerecord.FeeRecordActivity
import co.classplus.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity
import co.classplus.app.ui.tutor.feemanagement.recordpayment.RecordPaymentActivity
import co.jarvis.seth.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonObject
import feeaccess.FacultyAccessDialog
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
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PaymentsFragmentTest {
    private val app = RuntimeEnvironment.getApplication() as TestClassplusApplication

    /** The stub server's own record of the user, which a test changes. */
    private fun user(id: Int): JsonObject = (StubServer::class.java.getDeclaredField("db").apply { isAccessible = true }.get(app.server) as JsonObject)
        .getAsJsonArray("users").map { it.asJsonObject }.first { it["id"].asInt == id }

    /**
     * The student whose fee records the tests read and edit, found by id 201. first throws if no
     * user has that id.
     */
    private fun student() = user(201)

    /** The payments page of the profile, once its answer is in. */
    private fun UserProfileActivity.payments(): PaymentsFragment {
        // Index 5 is the pager page that holds the payments fragment, and page looks that fragment
        // up.
        binding.pager.currentItem = 5
        val page = page<PaymentsFragment>()
        // Waits for the refresh to end and for a visible result, so a page still loading with an
        // empty list is not mistaken for the empty state.
        await { !page.swipe().isRefreshing && (page.list().adapter!!.itemCount > 0 || page.empty().visibility == View.VISIBLE) }
        return page
    }

    /** A tutor's: from the drawer's option for the student, as a tutor opens it. */
    private fun tutorsView(mobile: String): UserProfileActivity {
        // The tutor signs in through home, and the student's profile is then opened from the
        // drawer, not through openProfile.
        val home = openHome(mobile)
        val menu = home.findViewById<RecyclerView>(R.id.drawer_recycler)
        menu.rows().map { it as TextView }.first { it.text == "Rohan Gupta" }.performClick()
        val profile = Robolectric.buildActivity(UserProfileActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        // The profile loads asynchronously, so the test waits for its field to be set before the
        // pager is used.
        await { profile.profile != null }
        return profile
    }

    private fun PaymentsFragment.swipe() = requireView().findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
    private fun PaymentsFragment.list() = requireView().findViewById<RecyclerView>(R.id.recycler)
    private fun PaymentsFragment.empty() = requireView().findViewById<View>(R.id.empty_state)
    /**
     * Instalment rows match when their name starts with the title, and group headers match on an
     * exact title; the first match in row order wins.
     */
    private fun PaymentsFragment.row(title: String) = list().rows().first { it.findViewById<TextView>(R.id.tv_name)?.text?.startsWith(title) == true || it.findViewById<TextView>(R.id.tv_title)?.text == title }

    private fun sheet() = ShadowDialog.getLatestDialog() as BottomSheetDialog
    private fun BottomSheetDialog.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun BottomSheetDialog.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE
    /**
     * The page starts its screens for a result, so they land in the for-result queue, not in the
     * plain started-activity queue.
     */
    private fun UserProfileActivity.next() = shadowOf(this).nextStartedActivityForResult

    @Test
    fun theStudentsTabListsSummaryAndInstalmentsAndRefreshes() {
        val page = openProfile("9000000002").payments()
        // Each row becomes its present texts joined by " | ". mapNotNull drops the ids that a row
        // type lacks, so headers give two parts and instalments three.
        val rows = page.list().rows().map { row -> listOf(R.id.tv_title, R.id.tv_subtitle, R.id.tv_name, R.id.tv_amount, R.id.tv_date).mapNotNull { row.findViewById<TextView>(it)?.text }.joinToString(" | ") }
        // The summary splits ₹17,700 into ₹5,900 paid and ₹11,800 due, across three instalments of
        // ₹5,900 each: one due, one upcoming and one paid.
        assertEquals(listOf("Total fees ₹17,700 | Paid ₹5,900, due ₹11,800", "Due (1) | View all", "Term fee - Instalment 2 | ₹5,900 | Due on 10 Jun 2025",
            "Upcoming (1) | View all", "Term fee - Instalment 3 | ₹5,900 | Due on 10 Jan 2030", "Paid (1) | View all",
            "Term fee - Instalment 1 | ₹5,900 | Paid on 08 Jan 2025"), rows)
        // Marking the second instalment paid in the server data moves ₹5,900 from due to paid.
        // Setting isRefreshing does not call the listener, so the listener is pulled from
        // SwipeRefreshLayout's private field and called directly, just as a swipe would call it.
        student().getAsJsonArray("feeRecords")[0].asJsonObject.getAsJsonArray("instalments")[1].asJsonObject.addProperty("isPaid", 1)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(page.swipe()) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // After the reload the summary should read ₹11,800 paid and ₹5,900 due.
        await { !page.swipe().isRefreshing && page.list().rows()[0].text(R.id.tv_subtitle) == "Paid ₹11,800, due ₹5,900" }
    }

    @Test
    fun aPaidRowShowsItsSheetDownloadsTheReceiptAndAGroupOpensItsListing() {
        val profile = openProfile("9000000002")
        val page = profile.payments()
        // A paid instalment's sheet lists its name, instalment, payment mode, amount, receipt date
        // and notes, in that order of ids.
        page.row("Term fee - Instalment 1").performClick()
        assertEquals(listOf("Term fee", "Instalment 1", "Paid by cash", "₹5,900", "08 Jan 2025", "Notes: Paid at the office"),
            listOf(R.id.tv_name, R.id.tv_installment, R.id.tv_payment_mode, R.id.tv_amount, R.id.tv_receipt_date, R.id.tv_notes).map { sheet().text(it) })
        // The student's own paid sheet offers no view-record action.
        assertTrue(!sheet().shown(R.id.tv_view_record))
        sheet().findViewById<View>(R.id.tv_download_receipt)!!.performClick()
        // Without storage write permission, tapping download starts no service at all.
        assertNull(shadowOf(profile).nextStartedService)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        page.row("Term fee - Instalment 1").performClick()
        sheet().findViewById<View>(R.id.tv_download_receipt)!!.performClick()
        val download = shadowOf(profile).nextStartedService
        // Robolectric does not run started services by itself, so the captured intent is delivered
        // to a service built here, with flags 0 and start id 1.
        Robolectric.buildService(DownloadPaymentReceiptService::class.java, download).create().startCommand(0, 1)
        val file = File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "receipt-11-1.txt")
        // The receipt is written asynchronously, so the test waits until the file has content
        // before reading it.
        await { file.length() > 0 }
        assertEquals("Receipt: Term fee, instalment 1, Rs 5,900 paid in cash", file.readText())
        // Tapping a group header opens the listing screen for that group.
        page.row("Paid (1)").performClick()
        assertEquals(PaymentsListingActivity::class.java.name, profile.next().intent.component!!.className)
    }

    @Test
    fun aTutorsDueRowShowsTheDueSheetWithTheOrgsTaxAndItsActions() {
        val profile = tutorsView("9000000001")
        val page = profile.payments()
        // In the tutor's sheet the instalment shows ₹5,500, where the student's own view lists the
        // same instalment at ₹5,900.
        page.row("Term fee - Instalment 2").performClick()
        assertEquals(listOf("Rohan Gupta", "Term fee - Instalment 2", "₹5,500", "10 Jun 2025", "Notes: Second term"),
            listOf(R.id.tv_name, R.id.tv_installment, R.id.tv_amount, R.id.tv_due_date, R.id.tv_notes).map { sheet().text(it) })
        // A tutor gets no pay action on a due instalment.
        assertTrue(!sheet().shown(R.id.tv_pay_fees))
        sheet().findViewById<View>(R.id.tv_send_reminder)!!.performClick()
        await { ShadowToast.getTextOfLatestToast() == "Reminder sent" }
        // Sending a reminder adds exactly one entry to that instalment's reminders in the server
        // data.
        assertEquals(1, student().getAsJsonArray("feeRecords")[0].asJsonObject.getAsJsonArray("instalments")[1].asJsonObject.getAsJsonArray("reminders").size())
        // The row is tapped again before each action, so every action starts from a freshly opened
        // sheet.
        page.row("Term fee - Instalment 2").performClick()
        sheet().findViewById<View>(R.id.tv_record_payment)!!.performClick()
        assertEquals(RecordPaymentActivity::class.java.name, profile.next().intent.component!!.className)
        page.row("Term fee - Instalment 2").performClick()
        sheet().findViewById<View>(R.id.ll_edit)!!.performClick()
        assertEquals(PaymentsInstallmentsActivity::class.java.name, profile.next().intent.component!!.className)
    }

    @Test
    fun theStudentsUnpaidRowPaysFeesOrThroughEzCredWhichStaysUnpaid() {
        val profile = openProfile("9000000002")
        val page = profile.payments()
        page.row("Term fee - Instalment 2").performClick()
        assertEquals("Pay full fees", sheet().text(R.id.tv_pay_fees))
        assertTrue(!sheet().shown(R.id.tv_send_reminder))
        // The EzCred path ends without a payment, showing a toast, and the instalment stays
        // unpaid.
        sheet().findViewById<View>(R.id.ll_pay_fees_with_ez_cred)!!.performClick()
        assertEquals("The payment was not completed", ShadowToast.getTextOfLatestToast())
        page.row("Term fee - Instalment 2").performClick()
        sheet().findViewById<View>(R.id.tv_pay_fees)!!.performClick()
        assertEquals(PayFeeActivity::class.java.name, profile.next().intent.component!!.className)
        // an inactive instalment can't be paid
        page.row("Term fee - Instalment 3").performClick()
        // The EzCred option is hidden for this instalment. The pay button is still tapped, and it
        // answers only with a toast.
        assertTrue(!sheet().shown(R.id.ll_pay_fees_with_ez_cred))
        sheet().findViewById<View>(R.id.tv_pay_fees)!!.performClick()
        assertEquals("You can pay fees of active instalments only", ShadowToast.getTextOfLatestToast())
    }

    private fun emptyStateButton(mobile: String): UserProfileActivity {
        // Removing the student's fee records before the profile opens makes the page show its
        // empty state with an add button.
        student().remove("feeRecords")
        val profile = tutorsView(mobile)
        val page = profile.payments()
        // The tutor's empty state has its own title. Its button is tapped, and each caller checks
        // where the tap led.
        assertEquals("No payment records", page.empty().text(R.id.title))
        page.empty().findViewById<View>(R.id.button).performClick()
        return profile
    }

    @Test
    fun addPaymentRecordWithFeeAccessOpensTheRecordScreen() {
        val profile = emptyStateButton("9000000001")
        assertEquals(FeeRecordActivity::class.java.name, profile.next().intent.component!!.className)
    }

    @Test
    fun addPaymentRecordWithoutFeeAccessShowsTheAccessDialog() {
        // With user 101's fee access set to 0, the same tap shows the access dialog instead of the
        // record screen.
        user(101).addProperty("feeAccess", 0)
        val profile = emptyStateButton("9000000001")
        val page = profile.page<PaymentsFragment>()
        // The dialog lives in the page's child fragment manager, and the test passes once the
        // dialog is showing.
        await { (page.childFragmentManager.findFragmentByTag(FacultyAccessDialog.TAG) as? FacultyAccessDialog)?.dialog?.isShowing == true }
    }

    @Test
    fun addPaymentRecordByAFacultyShowsTheError() {
        emptyStateButton("9000000009")
        // For this account the tap gives the faculty access error toast instead of opening a
        // screen.
        assertEquals(app.getString(R.string.faculty_access_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theStudentWithoutRecordsHasNothingToAdd() {
        student().remove("feeRecords")
        val page = openProfile("9000000002").payments()
        assertEquals("You don't have any transactions to show", page.empty().text(R.id.title))
        // A student's empty state has a different title and no button.
        assertTrue(page.empty().findViewById<View>(R.id.button).visibility == View.GONE)
    }

    @Test
    fun bothFeeListsShowTheirRowsAndReportTaps() {
        val profile = openProfile("9000000002")
        val page = profile.payments()
        val listings = listOf("Paid (1)", "Upcoming (1)").map { title ->
            page.row(title).performClick()
            // Each header tap queues a for-result intent, and a listing activity is built from
            // each one in order: first paid, then upcoming.
            Robolectric.buildActivity(PaymentsListingActivity::class.java, profile.next().intent).setup().get()
        }
        // Each listing's list is the first child of its content view.
        val (paid, upcoming) = listings.map { (it.window.decorView.findViewById<View>(android.R.id.content) as android.view.ViewGroup).getChildAt(0) as RecyclerView }
        val paidRow = paid.rows().single()
        // The listing writes the month in full, where the sheet used the short form.
        assertEquals(listOf("Term fee", "Instalment 1", "₹5,900", "08 January 2025"), listOf(R.id.tv_name, R.id.tv_installment, R.id.tv_amount, R.id.tv_date).map { paidRow.text(it) })
        paidRow.findViewById<View>(R.id.item_layout).performClick()
        assertEquals(PaymentsInstallmentsActivity::class.java.name, shadowOf(listings[0]).nextStartedActivity.component!!.className)
        val upcomingRow = upcoming.rows().single()
        assertEquals(listOf("Term fee", "Instalment 3", "Inactive Instalment"), listOf(R.id.tv_name, R.id.tv_instalment, R.id.tv_due_date).map { upcomingRow.text(it) })
        upcomingRow.findViewById<View>(R.id.item_layout).performClick()
        // An upcoming row opens the pay-fee screen, while a paid row opens the instalments screen.
        assertEquals(PayFeeActivity::class.java.name, shadowOf(listings[1]).nextStartedActivity.component!!.className)
    }

    @Test
    fun everyResultItWaitsForReloads() {
        val page = openProfile("9000000002").payments()
        val instalment = student().getAsJsonArray("feeRecords")[0].asJsonObject.getAsJsonArray("instalments")[0].asJsonObject
        // Each request code reaches onActivityResult with RESULT_CANCELED and no data, and each
        // one must still trigger a reload.
        listOf(4521, 776, 13222, 991, 1234).forEachIndexed { i, code ->
            instalment.addProperty("discountedAmount", 1000 * (i + 1))
            page.onActivityResult(code, Activity.RESULT_CANCELED, null)
            // The amount changes every round, so the await passes only after that code's reload.
            // For example, i = 0 sets 1000 and waits for "Paid ₹1,180,", and i = 4 sets 5000 and
            // waits for "Paid ₹5,900,". The trailing comma stops a longer number from matching.
            await { page.list().rows()[0].text(R.id.tv_subtitle).startsWith("Paid ₹${"%,d".format(1180 * (i + 1))},") }
        }
    }
}
