/*
 * Robolectric tests for what the course overview shows to a student, a tutor and a guest, each
 * chosen by the mobile number given to openCourse. The checks cover the price breakdown, content
 * counts and which action blocks appear. They also cover the description's read-more toggle, the
 * live-class pager and sheet, pull-to-refresh and the error for an unknown course. One test binds
 * a hand-made live card straight onto the fragment to check what happens for a screen the app
 * cannot open, and the guest test checks the redirect to sign-in.
 */
package app.course.overview

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import co.classplus.app.TestClassplusApplication.Companion.await
import co.classplus.app.TestClassplusApplication.Companion.openCourse
import co.classplus.app.data.model.batch.overview.BatchDetailsModel
import co.classplus.app.data.model.common.deeplink.DeeplinkModel
import co.classplus.app.ui.common.loginV2.LoginLandingActivity
import co.classplus.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.jarvis.seth.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CourseOverviewFragmentTest {


    private fun OnlineBatchDetailActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * isShown is true only when the view and all its ancestors are visible.
     */
    private fun OnlineBatchDetailActivity.shown(id: Int) = findViewById<View>(id).isShown

    @Test
    fun studentSeesTheCourseWithItsPriceContentAndActions() {
        val course = openCourse("9000000002")
        assertEquals("Physics Crash Course", course.text(R.id.tv_course_name))
        // Price 4,999 less a 1,000 discount is 3,999, and the total of 4,049.00 adds 50 handling.
        assertEquals("₹4,999", course.text(R.id.tv_course_price))
        assertEquals("-₹1,000", course.text(R.id.tv_discount))
        assertEquals("₹4,049.00", course.text(R.id.tv_total_amount))
        assertEquals(listOf("3 videos", "1 file", "1 test"), listOf(R.id.tv_videos, R.id.tv_files, R.id.tv_tests).map { course.text(it) })
        assertEquals("Asha Verma", course.text(R.id.tv_creator_name))
        assertEquals(3, course.findViewById<RecyclerView>(R.id.rv_free_content).adapter!!.itemCount)
        // Checked in the order certificate, installments, bundles, student actions, tutor actions.
        // Only the tutor block is hidden for a student.
        assertEquals(listOf(true, true, true, true, false),
            listOf(R.id.ll_certificate, R.id.layout_installments, R.id.layout_bundles, R.id.ll_student_actions, R.id.ll_tutor_actions).map { course.shown(it) })
        assertEquals("Liked", course.text(R.id.tv_like))

        // The description is cut with an ellipsis until Read more expands it.
        assertTrue(course.text(R.id.tv_description).endsWith("…"))
        course.findViewById<View>(R.id.tv_read_more).performClick()
        assertEquals("Read less", course.text(R.id.tv_read_more))
        assertTrue(course.text(R.id.tv_description).endsWith("after purchase."))
        course.findViewById<View>(R.id.tv_read_more).performClick()
        assertEquals("Read more", course.text(R.id.tv_read_more))
    }

    @Test
    fun tutorSeesTheTutorActions() {
        val course = openCourse("9000000001")
        // The tutor sees the tutor actions instead of the student actions and buy now.
        assertEquals(listOf(true, false, false), listOf(R.id.ll_tutor_actions, R.id.ll_student_actions, R.id.ll_buy_now).map { course.shown(it) })
        assertEquals("Student pays", course.text(R.id.tv_pay_label))
    }

    @Test
    fun liveSectionShowsTheNextClassAndTheUpcomingPagerAndSheet() {
        val course = openCourse("9000000001")
        assertTrue(course.shown(R.id.card_section))
        assertTrue(course.text(R.id.tv_live_text).startsWith("Next: Doubt clearing session on "))
        val pager = course.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(3, pager.adapter!!.count)
        val page = pager.getChildAt(0)
        assertEquals("Doubt clearing session", page.findViewById<TextView>(R.id.tv_upcoming_live_title).text.toString())
        // The first page is the class that is live now, so it shows the live label and GO LIVE.
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.ll_live_now_label).visibility)
        assertEquals("GO LIVE", page.findViewById<TextView>(R.id.tv_upcoming_go_live).text.toString())
        val later = pager.getChildAt(1)
        assertEquals(listOf(View.VISIBLE, View.GONE),
            listOf(R.id.tv_schedule_label, R.id.ll_live_now_label).map { later.findViewById<View>(it).visibility })

        course.findViewById<View>(R.id.cta_header).performClick()
        val sheet = ShadowDialog.getLatestDialog()
        // The sheet's list fills asynchronously and holds two entries, while the pager holds
        // three.
        await { sheet.findViewById<RecyclerView>(R.id.rv_upcoming_live).adapter?.itemCount == 2 }
    }

    @Test
    fun aLiveClassOnAScreenTheAppCannotOpenOpensNothing() {
        val course = openCourse("9000000001")
        val overview = course.supportFragmentManager.fragments.filterIsInstance<CourseOverviewFragment>().single()
        // One call to action whose deeplink names "AGORA_NEW", reused for all three of the card's
        // slots.
        val join = BatchDetailsModel.Cta().apply { text = "Join"; deeplink = DeeplinkModel("AGORA_NEW") }
        val card = BatchDetailsModel.LiveCard().apply { text = "Optics, live"; isLiveClassEligible = 1; cta = join; cta1 = join; cta2 = join }
        // Binds the card straight onto the fragment, replacing what was loaded.
        overview.bindLiveSection(card)
        overview.bindCardSection(card)
        val live = course.findViewById<View>(R.id.live_section)
        val next = course.findViewById<View>(R.id.card_section)
        // Clicks every entry point of both sections.
        listOf(live.findViewById(R.id.tv_go_live), live.findViewById(R.id.tv_schedule_live), next, next.findViewById<View>(R.id.tv_go_live))
            .forEach { it.performClick() }
        // Null means no activity was started by any of the clicks.
        assertNull(shadowOf(course).nextStartedActivity)
    }

    @Test
    fun pullToRefreshReloadsAndAnUnknownCourseShowsTheError() {
        val course = openCourse("9000000002")
        val refresh = course.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(refresh)
            as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The spinner turns on at once and turns off once the reload finishes.
        assertTrue(refresh.isRefreshing)
        await { !refresh.isRefreshing }
        assertEquals("Physics Crash Course", course.text(R.id.tv_course_name))

        // putExtra changes the first screen's intent itself, pointing it at course 999.
        val unknown = Robolectric.buildActivity(OnlineBatchDetailActivity::class.java,
            course.intent.putExtra(OnlineBatchDetailActivity.PARAM_COURSE_ID, 999)).setup().get()
        await { unknown.shown(R.id.error_layout) }
        assertEquals("No course 999", unknown.text(R.id.error_text))
    }

    @Test
    fun guestIsSentToSignInForContentAndBuy() {
        // A guest, who is not signed in.
        val course = openCourse("9000000004")
        course.findViewById<View>(R.id.ll_view_all_content).performClick()
        assertEquals(LoginLandingActivity::class.java.name, shadowOf(course).nextStartedActivity.component!!.className)
        course.findViewById<View>(R.id.tv_buy_now).performClick()
        val next = shadowOf(course).nextStartedActivity
        assertEquals(LoginLandingActivity::class.java.name, next.component!!.className)
        // Buy now also passes the sign-in level.
        assertEquals("level_0", next.getStringExtra(LoginLandingActivity.PARAM_LEVEL))
    }
}
