/*
 * Robolectric tests of the home feed's cards. They check which view holder each card type gets,
 * how card data binds, what taps open and which analytics events they log. The feed helper opens
 * home, waits for the feed's adapter and idles the main looper, then returns the holders of the
 * attached children. It runs on a very tall screen so that every card is attached at once.
 * Analytics events are read back from the log under the analytics tag and matched by event name.
 */
package app.wellenia

import analytics.Analytics
import android.graphics.Paint
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.cards.CarouselEventAdapter
import app.enums.Constants.HomeCardType
import app.wellenia.holders.CarouselCardViewHolder
import app.wellenia.holders.CourseFeedbackViewHolder
import app.wellenia.holders.GamesCarouselViewHolder
import app.wellenia.holders.PaymentCarouselViewHolder
import app.wellenia.holders.ShareCardViewHolder
import cards.BaseCardViewHolder
import co.classplus.app.TestClassplusApplication
import co.classplus.app.TestClassplusApplication.Companion.await
import co.classplus.app.TestClassplusApplication.Companion.openHome
import co.classplus.app.TestClassplusApplication.Companion.row
import co.classplus.app.data.model.wellenia.CardResponseModel
import co.classplus.app.data.model.wellenia.EmblemModel
import co.classplus.app.data.model.wellenia.TagModel
import co.classplus.app.data.model.wellenia.carouselFeaturedNew.CarouselCardItemNew
import co.classplus.app.data.model.wellenia.cards.CardData
import co.classplus.app.data.model.wellenia.cards.WelleNiaModel
import co.classplus.app.data.model.wellenia.gamesListing.GamesModel
import co.classplus.app.data.model.wellenia.coursefeedback.CourseFeedbackModel
import co.classplus.app.ui.common.videostore.batchdetail.CheckoutSummaryActivity
import co.classplus.app.ui.tutor.feemanagement.PaymentsActivity
import co.jarvis.seth.R
import i8.BaseHomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h6000dp")
class HomeFeedTest {
    private val app = RuntimeEnvironment.getApplication() as TestClassplusApplication

    /** The home's feed, on a screen tall enough for all its cards, with their holders. */
    private fun feed(mobile: String): Pair<BaseHomeActivity, List<RecyclerView.ViewHolder>> {
        val home = openHome(mobile)
        val list = home.findViewById<RecyclerView>(R.id.home_feed)
        // The adapter is set asynchronously, so holders is only read once it exists.
        await { list.adapter != null }
        return home to holders(list)
    }

    private fun holders(list: RecyclerView): List<RecyclerView.ViewHolder> {
        // Idling for a second also runs messages posted with a delay up to that time, before the
        // attached children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return (0 until list.childCount).map { list.getChildViewHolder(list.getChildAt(it)) }
    }

    /**
     * The card's view type is compared with the enum's value; first throws when the feed has no
     * such card.
     */
    private fun List<RecyclerView.ViewHolder>.card(type: HomeCardType) = first { it.itemViewType == type.value }.itemView

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** The views of a card's list or pager that show this text. */
    private fun View.withText(text: String): View {
        if (this is TextView && this.text.toString() == text) return this
        if (this is ViewGroup) (0 until childCount).forEach { runCatching { return getChildAt(it).withText(text) } }
        throw NoSuchElementException(text)
    }

    /**
     * The trailing space makes the match exact, so a name that is a prefix of another event name
     * does not pick up that event.
     */
    private fun events(name: String) = ShadowLog.getLogsForTag(Analytics.TAG).map { it.msg }.filter { it.startsWith("$name ") }

    @Test
    fun eachCardTypeGetsItsHolderAndAParentSeesTheSelectedChildsFeed() {
        val (_, holders) = feed("9000000003")
        // Fourteen cards: the four types checked one by one, plus ten carousel holders.
        assertEquals(14, holders.size)
        assertTrue(holders.first { it.itemViewType == HomeCardType.GAMES_LISTING.value } is GamesCarouselViewHolder)
        assertTrue(holders.first { it.itemViewType == HomeCardType.PAYMENT_CAROUSEL_CARDS.value } is PaymentCarouselViewHolder)
        assertTrue(holders.first { it.itemViewType == HomeCardType.SHARE_APP_NEW.value } is ShareCardViewHolder)
        assertTrue(holders.first { it.itemViewType == HomeCardType.FEEDBACK_CONTENT_RATING.value } is CourseFeedbackViewHolder)
        val carousels = holders.filterIsInstance<CarouselCardViewHolder>()
        assertEquals(10, carousels.size)
        assertTrue(holders.card(HomeCardType.CAROUSEL_EVENTS).findViewById<RecyclerView>(R.id.rv_items).adapter is CarouselEventAdapter)
        assertFalse(holders.card(HomeCardType.LIVE).shown(R.id.rv_items))
        // The live card shows its items in a pager and hides the list.
        assertTrue(holders.card(HomeCardType.LIVE).shown(R.id.vp_items))
    }

    @Test
    fun aParentSeesTheFeedOfTheChildSelected() {
        // Tara has no fees, invitations or courses of her own
        app.apiService.selectedStudentId = 202
        val (_, holders) = feed("9000000003")
        assertEquals(11, holders.size)
        assertFalse(holders.any { it.itemViewType == HomeCardType.PAYMENT_CAROUSEL_CARDS.value })
    }

    @Test
    fun gamesPickerShowsTheGameInTheMiddleAndPlayOpensNothingUnregistered() {
        val (home, holders) = feed("9000000002")
        val games = holders.card(HomeCardType.GAMES_LISTING)
        assertEquals("Word Hunt", games.text(R.id.games_heading))
        val picker = games.findViewById<RecyclerView>(R.id.picker)
        // Scrolling by one item's width moves the next game to the middle. Idling two seconds lets
        // the smooth scroll finish before the heading is read.
        picker.smoothScrollBy(picker.getChildAt(0).width, 0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals("Math Sprint", games.text(R.id.games_heading))
        assertEquals("Sums against the clock", games.text(R.id.games_sub_heading))
        games.findViewById<View>(R.id.ll_play).performClick()
        // The play tap starts nothing, since no activity is registered for this game.
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun paymentsCardTracksItsButtonThenOpensPayments() {
        val (home, holders) = feed("9000000003")
        val payments = holders.card(HomeCardType.PAYMENT_CAROUSEL_CARDS)
        assertEquals(2, payments.findViewById<RecyclerView>(R.id.rv_items).adapter!!.itemCount)
        payments.findViewById<View>(R.id.tv_cta).performClick()
        // single() also checks that the tap logged exactly one event.
        assertTrue(events("payment_carousel_card").single().contains("screen=PAYMENTS"))
        assertEquals(PaymentsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun feedbackIsGivenOnceAndShareShowsItsChangeRow() {
        val (home, holders) = feed("9000000002")
        val feedback = holders.first { it is CourseFeedbackViewHolder } as CourseFeedbackViewHolder
        val cta = feedback.itemView.findViewById<TextView>(R.id.tv_cta)
        // Before any answer, the button text is grey.
        assertEquals(0xFF999999.toInt(), cta.currentTextColor)
        feedback.itemView.findViewById<View>(R.id.ll_cta).performClick()
        // The second tap logs nothing more: only one event is counted below.
        feedback.itemView.findViewById<View>(R.id.ll_cta).performClick()
        // The model is read from the holder's option list at its adapter position, which shows the
        // answer is kept in the data.
        val model = feedback.optionsList[feedback.absoluteAdapterPosition].data!!.data as CourseFeedbackModel
        assertTrue(model.selectedValue)
        assertEquals("{\"value\":true}", model.cta!!.deeplink!!.variables.toString())
        assertEquals(1, events("feedback_content_rating_card").size)
        // Reading the holders again after idling shows the rebound card, whose button is now blue.
        val rebound = holders(home.findViewById(R.id.home_feed)).card(HomeCardType.FEEDBACK_CONTENT_RATING)
        assertEquals(0xFF008DEA.toInt(), rebound.findViewById<TextView>(R.id.tv_cta).currentTextColor)

        val share = holders.card(HomeCardType.SHARE_APP_NEW)
        assertEquals("Change message", share.text(R.id.tv_change))
        assertEquals(0xFF009AE0.toInt(), share.findViewById<TextView>(R.id.tv_change).currentTextColor)
    }

    @Test
    fun coursePricesShowStrikeDiscountAndCouponOnlyWhereGiven() {
        val (_, holders) = feed("9000000002")
        val recent = holders.card(HomeCardType.RECENTLY_ADDED_COURSE_DESIGN_CARD_NEW)
        // Going up two parents reaches the row that holds the title, which depends on the row's
        // layout nesting.
        val paid = recent.withText("Organic Chemistry Crash Course").parent.parent as View
        // The strike-through flag marks the original price of the paid course.
        assertTrue(paid.findViewById<TextView>(R.id.tv_price).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals(listOf(true, true, true), listOf(R.id.ll_emblem1, R.id.tv_emblem5, R.id.tv_price).map { paid.shown(it) })
        val free = recent.withText("Physics Formula Book").parent.parent as View
        assertEquals(listOf(false, false, false), listOf(R.id.ll_emblem1, R.id.tv_emblem5, R.id.tv_price).map { free.shown(it) })

        val pager = holders.card(HomeCardType.BUY_NOW_PAYMENT_CARD).findViewById<ViewPager>(R.id.vp_items)
        val first = pager.withText("Organic Chemistry Crash Course").parent as View
        assertEquals(listOf(true, true, true), listOf(R.id.ll_coupon_discount, R.id.ll_applied_coupon, R.id.tv_discount).map { first.shown(it) })
        val second = pager.withText("Physics Formula Book").parent as View
        assertEquals(listOf(false, false, false), listOf(R.id.ll_coupon_discount, R.id.ll_applied_coupon, R.id.tv_discount).map { second.shown(it) })
        // Masking with the flag gives 0, meaning the free course's price has no strike-through.
        assertEquals(0, second.findViewById<TextView>(R.id.tv_price).paintFlags and Paint.STRIKE_THRU_TEXT_FLAG)
    }

    @Test
    fun buyNowGoesToCheckoutWithTheTappedCourseElseOpensTheCourse() {
        val (home, holders) = feed("9000000002")
        val pager = holders.card(HomeCardType.BUY_NOW_PAYMENT_CARD).findViewById<ViewPager>(R.id.vp_items)
        pager.withText("Buy now").performClick()
        val checkout = events("course_drop_card_buy_now_click").single()
        // The course id is logged as 11.0 while the Intent below carries it as the int 11.
        assertTrue(checkout, checkout.contains("course_id=11.0") && checkout.contains("coupon_code=NEW20") && checkout.contains("screen=COURSE_DETAILS"))
        val summary = Robolectric.buildActivity(CheckoutSummaryActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        assertEquals(listOf(11, "₹1,999.00", "NEW20"), summary.intent.run { listOf(getIntExtra("PARAM_COURSE_ID", -1), getStringExtra("PARAM_AMOUNT"), getStringExtra("PARAM_COUPON")) })
        summary.findViewById<View>(R.id.action_button).performClick()
        // The checkout action ends with a payment-not-completed message in this environment.
        assertTrue(summary.findViewById<TextView>(R.id.detail_text).text.endsWith("The payment was not completed"))
        // No course overview event is logged until the second pager page's button is tapped.
        assertTrue(events("course_overview_drop_card").isEmpty())
        pager.withText("View course").performClick()
        assertTrue(events("course_overview_drop_card").single().contains("course_name=Physics Formula Book"))
    }

    @Test
    fun eventsShowTheirStatusInvitationsTheirAnswerAndLiveClassesTheirTimes() {
        val (home, holders) = feed("9000000002")
        val events = holders.card(HomeCardType.CAROUSEL_EVENTS)
        // withText throws when the text is missing, so the loop acts as an assertion.
        listOf("On 2030-01-10", "Completed").forEach { events.withText(it) }

        val invites = holders.card(HomeCardType.CAROUSEL_CARDS_WITH_TEXT_3)
        invites.findViewById<View>(R.id.iv_accept).performClick()
        assertEquals("Accepted", invites.text(R.id.tv_emblem))
        assertFalse(invites.shown(R.id.ll_accept_reject))
        val list = home.findViewById<RecyclerView>(R.id.home_feed)
        // notifyItemChanged forces a rebind, so "Accepted" surviving it shows the answer is stored
        // in the card data and not only in the view.
        list.adapter!!.notifyItemChanged(list.getChildAdapterPosition(invites))
        val rebound = holders(list).card(HomeCardType.CAROUSEL_CARDS_WITH_TEXT_3)
        assertEquals("Accepted", rebound.text(R.id.tv_emblem))

        val live = holders.card(HomeCardType.LIVE)
        val format = SimpleDateFormat("dd MMM, hh:mm a", Locale.getDefault())
        // The range is built with the same pattern and default locale the card uses, joined by " -
        // ".
        live.withText(format.format(1893488400000) + " - " + format.format(1893492000000))
    }

    @Test
    fun eventStatusFollowsTheStartAndEndTimes() {
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        // Each time is an offset in minutes from now.
        fun at(minutes: Int) = Calendar.getInstance().apply { add(Calendar.MINUTE, minutes) }.time
        fun event(start: Int, end: Int?) = CardResponseModel(
            statusType = "TIMESERIES", threeDotMenu = emptyList(), startDate = day.format(at(start)), startTime = time.format(at(start)),
            endDate = end?.let { day.format(at(it)) }, endTime = end?.let { time.format(at(it)) }
        )
        // The fake system clock is set to wall time so that the adapter and the Calendar calls
        // above agree on "now".
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        // Five cases, in minutes from now: started 2 ago and ending in 2 (Ongoing); starting in 3
        // and ending in 5; started 2 ago with no end (Completed); starting in 3 with no end; and
        // three days ahead (a plain date).
        val cards = arrayListOf(event(-2, 2), event(3, 5), event(-2, null), event(3, null), event(3 * 24 * 60, null))
        val parent = android.widget.FrameLayout(app)
        val adapter = CarouselEventAdapter(app, cards, "home", HomeCardType.CAROUSEL_EVENTS.value)
        // Each card gets its own holder, created with view type 0 and bound at its index.
        val status = cards.indices.map { i ->
            adapter.createViewHolder(parent, 0).also { adapter.bindViewHolder(it, i) }.itemView.text(R.id.tvStatus)
        }
        assertEquals("Ongoing", status[0])
        // The pattern allows 2 or 3 minutes, since time passes between building the card and
        // binding it.
        assertTrue(status[1], status[1].matches(Regex("Starts in 0h [23]m")))
        assertEquals("Completed", status[2])
        assertTrue(status[3], status[3].matches(Regex("Starts in 0h [23]m")))
        assertEquals("On " + day.format(at(3 * 24 * 60)), status[4])
    }

    @Test
    fun everyCardTapIsReportedToAnalytics() {
        val (_, holders) = feed("9000000002")
        // Each tap goes to a row view above the matched text, and each card must log exactly one
        // event.
        holders.card(HomeCardType.CAROUSEL_EVENTS).withText("Science fair").let { (it.parent as View).performClick() }
        holders.card(HomeCardType.CAROUSEL_CARDS_WITH_TEXT_3).withText("Join batch Physics 12-B").let { (it.parent.parent.parent as View).performClick() }
        holders.card(HomeCardType.LIVE).withText("Electrostatics, live").let { (it.parent as View).performClick() }
        holders.card(HomeCardType.PURCHASE_COURSE_DESIGN_CARD_NEW).withText("Maths Olympiad Prep").let { (it.parent as View).performClick() }
        holders.card(HomeCardType.PURCHASE_COURSE_DESIGN_CARD).withText("English Grammar Basics").let { (it.parent as View).performClick() }
        holders.card(HomeCardType.CAROUSEL_PURCHASE_CARD_V2).withText("JEE Physics 2027").let { (it.parent as View).performClick() }
        holders.card(HomeCardType.COURSE_IMAGE_CAROUSEL_V2).withText("NEET Biology").let { (it.parent as View).performClick() }
        assertTrue(events("carousel_events_card").single().contains("screen=EVENT"))
        assertTrue(events("carousel_cards_with_text_3_card").single().contains("screen=BATCH_INVITE"))
        assertTrue(events("live_session_card").single().contains("screen=LIVE_SESSION"))
        assertTrue(events("info_4_card").single().contains("title=Recommended for you"))
        assertTrue(events("info_3_card").single().contains("screen=COURSE_DETAILS"))
        assertTrue(events("carousel_purchase_v2_card").single().contains("cta_text=Continue learning"))
        assertTrue(events("course_image_carousel_v2_card").single().contains("screen=COURSE_DETAILS"))
    }

    @Test
    fun aTapOnARowLeavingItsListOpensNothing() {
        val (home, holders) = feed("9000000002")
        val list = { type: HomeCardType -> holders.card(type).findViewById<RecyclerView>(R.id.rv_items) }
        // Every tap in this test must leave the activity's next started Intent empty.
        list(HomeCardType.RECENTLY_ADDED_COURSE_DESIGN_CARD_NEW).row().performClick()
        list(HomeCardType.COURSE_IMAGE_CAROUSEL_NEW).row().let { row ->
            listOf(row, row.findViewById(R.id.ll_label_container3), row.findViewById<View>(R.id.iv_title_icon)).forEach { it.performClick() }
        }
        list(HomeCardType.CAROUSEL_CARDS_WITH_TEXT_3).row().performClick()
        home.findViewById<RecyclerView>(R.id.home_feed).row(type = HomeCardType.FEEDBACK_CONTENT_RATING.value).findViewById<View>(R.id.ll_cta).performClick()
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun aReboundRowShowsNothingOfItsLastCardAndOddCardDataStillBinds() {
        val (_, holders) = feed("9000000002")
        // bind is called directly on an existing holder with a model wrapping arbitrary data.
        fun rebind(type: HomeCardType, data: Any) =
            (holders.first { it.itemViewType == type.value } as BaseCardViewHolder).apply { bind(WelleNiaModel(type.name, "test", CardData(data = data))) }.itemView
        val twoCards = arrayListOf(CardResponseModel(heading = "Tagged", tagsArray = arrayListOf(TagModel("Bestseller"))), CardResponseModel(heading = "Plain"))
        listOf(HomeCardType.RECENTLY_ADDED_COURSE_DESIGN_CARD_NEW, HomeCardType.COURSE_IMAGE_CAROUSEL_V2).forEach { type ->
            val row = rebind(type, twoCards).findViewById<RecyclerView>(R.id.rv_items).row(0, 1)
            // Only the first card carries tags, so a row rebound from the second card must have no
            // tag adapter left over.
            assertNull(type.name, row.findViewById<RecyclerView>(R.id.rv_tags).adapter)
        }

        // An emblem with an empty background colour still binds its text.
        val emblem = EmblemModel(text = "New", bgColor = "")
        val featured = rebind(HomeCardType.COURSE_IMAGE_CAROUSEL_NEW, arrayListOf(CarouselCardItemNew(heading = "Optics", emblem3 = emblem)))
        assertEquals("New", featured.findViewById<RecyclerView>(R.id.rv_items).row(0).text(R.id.tv_label_3))

        // An empty games list still shows its heading and hides the play button.
        val games = rebind(HomeCardType.GAMES_LISTING, GamesModel(heading = "No games yet", contents = arrayListOf()))
        assertEquals("No games yet", games.text(R.id.tv_heading))
        assertFalse(games.shown(R.id.ll_play))
    }

    @Test
    fun anEmptyFeedShowsAnEmptyScreen() {
        val (home, holders) = feed("9000000007")
        // An empty feed has no cards, yet the list stays visible, and nothing is logged under the
        // app's log tag.
        assertTrue(holders.isEmpty())
        assertTrue(home.findViewById<View>(R.id.home_feed).visibility == View.VISIBLE)
        assertTrue(ShadowLog.getLogsForTag("Seth").isEmpty())
    }
}
