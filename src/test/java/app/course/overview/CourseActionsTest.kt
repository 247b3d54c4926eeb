/*
 * Robolectric tests that drive the course screen for a student, a tutor who does not own the
 * course and the course's owner, each chosen by the mobile number passed to openCourse. They click
 * views and then check three things: texts on the screen, the intents it starts, and the JSON the
 * test server has stored. Most steps run in the background, so every check of loaded or saved
 * state first waits through await. Reopening a screen with open shows what survived on the server,
 * and course reads the server's record directly.
 */
package app.course.overview

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.TestClassplusApplication
import co.classplus.app.TestClassplusApplication.Companion.await
import co.classplus.app.TestClassplusApplication.Companion.openCourse
import co.classplus.app.ui.common.videostore.batchdetail.CheckoutSummaryActivity
import co.classplus.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.classplus.app.ui.common.videostore.batchdetail.overview.AddAddressActivity
import co.classplus.app.ui.common.videostore.batchdetail.overview.EditDeleteAddressActivity
import co.classplus.app.ui.common.videostore.recommendCourse.RecommendCourseActivity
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** The course overview's actions: coupons, like and share, buy now, the tutor's actions. */
@RunWith(RobolectricTestRunner::class)
class CourseActionsTest {

    /**
     * A getter, so each use casts whatever application Robolectric created for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as TestClassplusApplication

    /**
     * Reopens the screen for an existing intent. Passing the same intent reloads the same course,
     * and adding PARAM_COURSE_ID switches to another.
     */
    private fun open(intent: Intent): OnlineBatchDetailActivity {
        // setup() takes the activity through create, start and resume to a visible state.
        val course = Robolectric.buildActivity(OnlineBatchDetailActivity::class.java, intent).setup().get()
        // Returns only once the course name is filled, so callers never read a screen that is
        // still loading.
        await { course.text(R.id.tv_course_name).isNotEmpty() }
        return course
    }

    /**
     * Converts to String so the text compares equal to string literals.
     */
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Measuring and laying out by hand makes the list bind its rows before getChildAt reads them.
     * The 800 by 2000 box leaves room for all the rows the tests use, and position counts laid-out
     * children from the top.
     */
    private fun RecyclerView.row(position: Int): View {
        // 0 is an UNSPECIFIED measure spec, so the list may take whatever size it wants.
        measure(0, 0)
        layout(0, 0, 800, 2000)
        return getChildAt(position)
    }

    /**
     * Reads what the server saved, not what the screen shows. first throws NoSuchElementException
     * when no course has that id.
     */
    private fun course(id: Int) = app.server.data().getAsJsonArray("courses").map { it.asJsonObject }.first { it.get("id").asInt == id }

    /** The student's coupon sheet, filled with the course's coupons. */
    private fun couponSheet(course: OnlineBatchDetailActivity): android.app.Dialog {
        // Waits for the no-coupon label before clicking, so the sheet opens from the state where
        // nothing is applied.
        await { course.text(R.id.tv_coupon_label) == "Have a coupon code?" }
        course.click(R.id.apply_coupon_layout)
        // The most recently shown dialog, which is the sheet the click just opened.
        val sheet = ShadowDialog.getLatestDialog()
        // The list fills asynchronously. Two is the count of coupons this course offers.
        await { sheet.findViewById<RecyclerView>(R.id.recyclerStudentBottomSheet).adapter?.itemCount == 2 }
        return sheet
    }

    @Test
    fun aTypedCouponGivesTheServersPriceAndItsRemovalRestoresIt() {
        // Without a course id, openCourse opens course 501, which the like and purchase checks
        // below read from the server.
        val course = openCourse("9000000002")
        // Baseline with no coupon: price 3,999 after discount, plus 50 handling, gives 4,049.
        assertEquals("₹4,049.00", course.text(R.id.tv_total_amount))
        val sheet = couponSheet(course)
        val code = sheet.findViewById<EditText>(R.id.couponCodeStudent)
        // An unknown code is tried first. Its toast repeats the code exactly as typed.
        code.setText("NOPE")
        sheet.findViewById<View>(R.id.couponActionStudent).performClick()
        await { ShadowToast.getTextOfLatestToast() == "The coupon NOPE is not valid for this course" }

        // Typed in lower case. The message and label below show it as PHY500.
        code.setText("phy500")
        sheet.findViewById<View>(R.id.couponActionStudent).performClick()
        // 3,999 minus 500, plus 50 handling, gives 3,549.
        await { course.text(R.id.tv_total_amount) == "₹3,549.00" }
        assertEquals("Coupon PHY500 applied successfully", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        assertFalse(sheet.isShowing)
        await { course.text(R.id.tv_coupon_action) == "REMOVE" }
        assertEquals("PHY500 applied: Rs 500 off", course.text(R.id.tv_coupon_label))

        // Once a coupon is applied, the action view reads REMOVE, so clicking it removes the
        // coupon.
        course.click(R.id.tv_coupon_action)
        await { course.text(R.id.tv_total_amount) == "₹4,049.00" && course.text(R.id.tv_coupon_action) == "APPLY" }
        assertEquals("Coupon removed", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aPercentCouponChosenFromTheListIsCappedAtItsMaximum() {
        val course = openCourse("9000000002")
        val sheet = couponSheet(course)
        // The second row of the two-coupon list.
        val row = sheet.findViewById<RecyclerView>(R.id.recyclerStudentBottomSheet).row(1)
        assertEquals("PHY10", row.findViewById<TextView>(R.id.tv_row_title).text.toString())
        row.performClick()
        // 10% of 3,999 is 399.90, capped at 300; plus 50 handling
        await { course.text(R.id.tv_total_amount) == "₹3,749.00" }
        // A second total view must show the same figure.
        await { course.text(R.id.tv_total_value) == "₹3,749.00" }
    }

    @Test
    fun likeAndUnlikeChangeTheCountWhichStaysAfterAReloadAndShareUsesTheShareSheet() {
        val course = openCourse("9000000002")
        // This student has already liked course 501, and that like is the only one.
        assertEquals(listOf("Liked", "1"), listOf(course.text(R.id.tv_like), course.text(R.id.tv_likes)))
        course.click(R.id.ll_like)
        // Unliking hides the count instead of showing zero.
        await { course.text(R.id.tv_like) == "Like" && !course.findViewById<View>(R.id.tv_likes).isShown }

        // A fresh screen proves the unlike was saved on the server.
        val again = open(course.intent)
        assertEquals("Like", again.text(R.id.tv_like))
        again.click(R.id.ll_like)
        await { again.text(R.id.tv_like) == "Liked" && again.text(R.id.tv_likes) == "1" }
        // After an unlike and a like, likedBy holds exactly one id, so the like was not stored
        // twice.
        assertEquals("[201]", course(501).get("likedBy").toString())

        again.click(R.id.iv_share)
        // Each read returns the oldest started intent not yet read.
        val share = shadowOf(again).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("Physics Crash Course\nhttps://brightminds.example/course/501",
            share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))
        // The share click also writes a log line under the Analytics tag.
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg.startsWith("course_share_click") })

        // a course with social links shares through the host's list of them
        val algebra = open(Intent(course.intent).putExtra(OnlineBatchDetailActivity.PARAM_COURSE_ID, 502))
        algebra.click(R.id.ll_share_with_students)
        // Course 502 has social links, so a list dialog appears instead of the system chooser.
        val links = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Facebook", (links.listView.adapter.getItem(0) as CharSequence).toString())
        // Picks the first item, Facebook. The view argument may be null here.
        links.listView.performItemClick(null, 0, 0)
        assertTrue(shadowOf(algebra).nextStartedActivity.getStringExtra("PARAM_CMS_URL")!!.startsWith("https://www.facebook.com/sharer"))
    }

    @Test
    fun buyNowAsksForTheDeliveryAddressThenOpensTheCheckoutWhichStaysUnpaid() {
        val course = openCourse("9000000002")
        // With no saved address, buy now first asks for one and waits for its result.
        course.click(R.id.tv_buy_now)
        val request = shadowOf(course).nextStartedActivityForResult
        assertEquals(AddAddressActivity::class.java.name, request.intent.component!!.className)
        // The address screen runs from the very intent it was sent, so its result can be matched
        // to that request.
        val add = Robolectric.buildActivity(AddAddressActivity::class.java, request.intent).setup().get()
        add.findViewById<EditText>(R.id.et_address).setText("12 MG Road, Bengaluru")
        add.findViewById<EditText>(R.id.et_phone).setText("9000000002")
        add.click(R.id.btn_save)
        await { add.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        // Hands the address screen's result back to the course screen as if it had returned.
        // Without this, checkout never starts.
        shadowOf(course).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(add).resultIntent)

        val checkout = shadowOf(course).nextStartedActivity
        assertEquals(CheckoutSummaryActivity::class.java.name, checkout.component!!.className)
        // The first saved address gets id 1.
        assertEquals(1, checkout.getIntExtra("ADDRESS_ID", -1))
        // The checkout amount is the uncouponed total of 4,049.
        assertEquals("₹4,049.00", checkout.getStringExtra("PARAM_AMOUNT"))
        val summary = Robolectric.buildActivity(CheckoutSummaryActivity::class.java, checkout).setup().get()
        summary.click(R.id.action_button)
        // Payment does not complete here. The summary reports that and stays open.
        assertTrue(summary.text(R.id.detail_text).endsWith("The payment was not completed"))
        assertFalse(summary.isFinishing)
        // A checkout record is written, but purchasedBy still holds only 203, so the unpaid
        // checkout did not add this student as a buyer.
        await { app.server.data().has("checkouts") }
        assertEquals("[203]", course(501).get("purchasedBy").toString())
    }

    @Test
    fun aSavedAddressIsEditedOrDeletedAndACourseWithoutDeliveryGoesStraightToCheckout() {
        val course = openCourse("9000000002")
        val api = app.apiService
        // Saves an address through the API directly. blockingFirst waits for the answer, so the
        // screen reopened next already sees it.
        api.saveAddress(api.authToken, JsonObject().apply { addProperty("address", "5 Park Street"); addProperty("phoneNumber", "98") }).blockingFirst()
        val again = open(course.intent)
        assertEquals("5 Park Street", again.text(R.id.tv_shipment_address))
        // With an address saved, buy now opens the edit-or-delete screen instead of the add
        // screen.
        again.click(R.id.tv_buy_now)
        val request = shadowOf(again).nextStartedActivityForResult
        assertEquals(EditDeleteAddressActivity::class.java.name, request.intent.component!!.className)
        val edit = Robolectric.buildActivity(EditDeleteAddressActivity::class.java, request.intent).setup().get()
        await { edit.text(R.id.et_address) == "5 Park Street" }
        edit.click(R.id.btn_delete)
        await { edit.isFinishing }
        // Passes back whatever result code and intent the edit screen set.
        shadowOf(again).receiveResult(request.intent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        await { !again.findViewById<View>(R.id.tv_shipment_address).isShown }
        // The delete reached the server as well as the screen.
        assertEquals(0, app.server.data().getAsJsonArray("addresses").size())

        // a student who has not bought Algebra Basics
        app.apiService.saveSession(app.apiService.login(JsonObject().apply { addProperty("mobile", "9000000007") }).blockingFirst().getAsJsonObject("data"))
        val algebra = open(Intent(course.intent).putExtra(OnlineBatchDetailActivity.PARAM_COURSE_ID, 502))
        algebra.click(R.id.tv_buy_now)
        // No address request comes first: the next started intent is already the checkout.
        assertEquals(CheckoutSummaryActivity::class.java.name, shadowOf(algebra).nextStartedActivity.component!!.className)
    }

    @Test
    fun aBuyerIsNotOfferedBuyNowAgain() {
        // This student has bought course 502.
        val bought = openCourse("9000000002", 502)
        // GONE, so the block takes no space at all, not merely hidden.
        assertEquals(View.GONE, bought.findViewById<View>(R.id.ll_buy_now).visibility)
        val notBought = open(Intent(bought.intent).putExtra(OnlineBatchDetailActivity.PARAM_COURSE_ID, 501))
        assertEquals(View.VISIBLE, notBought.findViewById<View>(R.id.ll_buy_now).visibility)
    }

    @Test
    fun aTutorAddsAnothersCourseWithTheTermsSetsItsPriceAndOnlyTheOwnerPublishes() {
        val course = openCourse("9000000009")
        // For a tutor who does not own the course, the button adds it to their own courses.
        assertEquals("Add to my courses", course.text(R.id.tv_buy_now))
        val terms = course.findViewById<CheckBox>(R.id.cb_terms_conditions)
        // Terms start checked. Unchecking them blocks the step with a toast.
        assertTrue(terms.isChecked)
        terms.isChecked = false
        course.click(R.id.tv_buy_now)
        assertEquals("Please agree to the terms and conditions", ShadowToast.getTextOfLatestToast())
        terms.isChecked = true
        course.click(R.id.tv_buy_now)
        // Adding succeeds, and the same button moves on to pricing.
        await { course.text(R.id.tv_buy_now) == "Set selling price" }

        course.click(R.id.tv_buy_now)
        val price = ShadowDialog.getLatestDialog() as AlertDialog
        // The price dialog's input uses the platform id android.R.id.edit.
        price.findViewById<EditText>(android.R.id.edit)!!.setText("5999")
        price.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        await { course.text(R.id.tv_buy_now) == "Publish course" }
        // A freshly opened screen shows the saved price, formatted without decimals.
        assertEquals("₹5,999", open(course.intent).text(R.id.tv_course_price))

        course.click(R.id.tv_buy_now)
        // This tutor is not the owner, so the publish step is refused.
        assertEquals("Only the owner can publish this course", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theOwnerPublishesAndRecommendsACourse() {
        // The owner opens course 502, which is not yet published.
        val course = openCourse("9000000001", 502)
        assertEquals("Publish course", course.text(R.id.tv_buy_now))
        course.click(R.id.tv_buy_now)
        // Publishing swaps the button for the tutor actions.
        await { course.findViewById<View>(R.id.ll_tutor_actions).isShown }
        assertEquals(1, course(502).get("isPublished").asInt)

        course.click(R.id.ll_recommend)
        // Runs the recommend screen from the intent the course screen started.
        val recommend = Robolectric.buildActivity(RecommendCourseActivity::class.java, shadowOf(course).nextStartedActivity).setup().get()
        recommend.click(R.id.action_button)
        await { recommend.isFinishing }
        val again = open(course.intent)
        assertTrue(again.findViewById<View>(R.id.ll_tutor_actions).isShown)
        again.click(R.id.ll_recommend)
        // After a recommendation is saved, the reopened screen's recommend action starts a screen
        // with this title.
        assertEquals("Recommended to your students", shadowOf(again).nextStartedActivity.getStringExtra("PARAM_TITLE"))
    }
}
