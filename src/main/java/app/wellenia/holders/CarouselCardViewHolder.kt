/*
 * Binds a carousel feed card. The view type decides which card adapter is built over the card's
 * content list, and whether it goes into the RecyclerView (list types) or the ViewPager (pager
 * types). Both containers are set on every bind: the one that gets no adapter is given null and
 * hidden, so a reused holder shows nothing from its previous card. The text-card carousel reports
 * an accept/reject status through onStatusChanged.
 */
package app.wellenia.holders

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import app.cards.CardListAdapter
import app.cards.CarouselCourseAdapter
import app.cards.CarouselEventAdapter
import app.cards.CarouselTextAdapter
import app.cards.CourseCardPagerAdapter
import app.cards.LiveClassPagerAdapter
import app.cards.PurchaseCourseCardPagerAdapter
import app.cards.PurchaseCoursePagerAdapter
import app.cards.PurchasedCoursesPagerAdapter
import app.enums.Constants.HomeCardType
import app.wellenia.CourseCarouselAdapter
import callbacks.AdapterCallback
import cards.BaseCardViewHolder
import co.classplus.app.data.model.wellenia.cards.WelleNiaModel
import co.jarvis.seth.R
import utils.toVisibleOrGone

/**
 * A feed card that holds a list of cards: in a list or in a pager, with the card adapter that its
 * type names. An accept/reject answer is handed to [onStatusChanged] with the card's position.
 */
class CarouselCardViewHolder(
    itemView: View,
    viewType: Int,
    mContext: Context,
    private val callback: AdapterCallback,
    private val onStatusChanged: (Int, Int) -> Unit
) : BaseCardViewHolder(itemView, viewType, mContext) {
    /**
     * The pager is looked up here because the base holder finds only the list and header views.
     */
    private val pager: ViewPager = itemView.findViewById(R.id.vp_items)

    /**
     * The card's content is cast unchecked to a list of whatever element type the chosen adapter
     * expects. This relies on HomeFeedAdapter.modelType having parsed the data as that list; null
     * content gives a null list.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> cards(option: WelleNiaModel) = option.data?.data as ArrayList<T>?

    override fun bind(option: WelleNiaModel) {
        setTitle(option.data?.title)
        val type = HomeCardType.getInstance(viewType)
        // At most one of list and pages is set by the when; for an unlisted type both stay null
        // and both containers end up hidden.
        var list: RecyclerView.Adapter<*>? = null
        var pages: PagerAdapter? = null
        when (type) {
            HomeCardType.RECENTLY_ADDED_COURSE_DESIGN_CARD_NEW -> list = CardListAdapter(context, cards(option), callback)
            HomeCardType.COURSE_IMAGE_CAROUSEL_NEW -> list = CarouselCourseAdapter(context, cards(option), option.cacheKey.orEmpty(), SOURCE)
            HomeCardType.CAROUSEL_EVENTS -> list = CarouselEventAdapter(context, cards(option), SOURCE, type.value)
            // The status lambda reads absoluteAdapterPosition when the answer comes, not at bind
            // time, so it names the card's current position. The last saved status, 0 when absent,
            // is passed in so that a rebind shows it.
            HomeCardType.CAROUSEL_CARDS_WITH_TEXT_3 -> list = CarouselTextAdapter(
                context, cards(option), { status -> onStatusChanged(absoluteAdapterPosition, status) }, option.data?.status ?: 0, SOURCE, type.value
            )
            HomeCardType.COURSE_IMAGE_CAROUSEL_V2 -> list = CourseCarouselAdapter(cards(option), callback, option.cacheKey)
            HomeCardType.BUY_NOW_PAYMENT_CARD -> pages = CourseCardPagerAdapter(context, cards(option), callback, SOURCE, type.value)
            HomeCardType.LIVE -> pages = LiveClassPagerAdapter(context, cards(option), null, SOURCE, type.value)
            HomeCardType.PURCHASE_COURSE_DESIGN_CARD_NEW -> pages = PurchaseCourseCardPagerAdapter(context, cards(option), callback, SOURCE, type.value)
            HomeCardType.PURCHASE_COURSE_DESIGN_CARD -> pages = PurchaseCoursePagerAdapter(context, cards(option), SOURCE, type.value)
            HomeCardType.CAROUSEL_PURCHASE_CARD_V2 -> pages = PurchasedCoursesPagerAdapter(context, cards(option), callback, SOURCE, type.value)
            else -> Unit
        }
        // The recently added list stacks vertically; every other list type scrolls horizontally
        // through the base holder's layout manager.
        recyclerView()?.layoutManager =
            if (type == HomeCardType.RECENTLY_ADDED_COURSE_DESIGN_CARD_NEW) LinearLayoutManager(context) else createLayoutManager(context)
        // A null adapter is set too, so a reused holder drops the adapter of the card it showed
        // before.
        recyclerView()?.adapter = list
        recyclerView()?.visibility = toVisibleOrGone(list != null)
        pager.adapter = pages
        pager.visibility = toVisibleOrGone(pages != null)
    }

    companion object {
        /** The screen the cards' taps are reported from. */
        const val SOURCE = "home"
    }
}
