/*
 * Binds a payment carousel card with a title, an optional cta button, a view-all action and a
 * horizontal list of payment items. The list's layout manager, spacing and both click listeners
 * are set up once in init, while bind changes only visibility, text and the items adapter. Each
 * tap looks up the model in optionsList at the holder's current position and records an analytics
 * event with that item's cacheKey. It then opens the matching deeplink.
 */
package app.wellenia.holders

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import analytics.Analytics
import app.cards.PaymentItemsAdapter
import decoration.SpaceItemDecoration
import cards.BaseCardViewHolder
import app.enums.DeeplinkNavigator
import co.classplus.app.data.model.wellenia.PaymentCarousel.PaymentCarouselCardModel
import co.classplus.app.data.model.wellenia.cards.WelleNiaModel
import co.jarvis.seth.R

class PaymentCarouselViewHolder(
    itemView: View,
    viewType: Int,
    mContext: Context,
    optionsList: ArrayList<WelleNiaModel>
) : BaseCardViewHolder(itemView, viewType, mContext) {


    init {
        // This is done in init so the spacing decoration is added only once, because each
        // addItemDecoration call adds another decoration.
        recyclerView()?.layoutManager = createLayoutManager(mContext)

        // getDimension returns pixels as a float, and toInt drops the fraction.
        val spaceInPx =
            mContext.resources.getDimension(R.dimen.ayp_8dp).toInt()
        val itemDecoration = SpaceItemDecoration(spaceInPx, RecyclerView.HORIZONTAL)
        recyclerView()?.addItemDecoration(itemDecoration)
        ctaView()?.setOnClickListener {
            // Taps that arrive while the holder has no adapter position are ignored.
            if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            val item =
                optionsList[absoluteAdapterPosition].data?.data as PaymentCarouselCardModel?

            Analytics.track(
                mContext,
                -1,
                absoluteAdapterPosition,
                "payment_carousel_card",
                item?.cta,
                item?.cta?.deeplink,
                null,
                item?.title,
                optionsList[absoluteAdapterPosition].cacheKey,
                HashMap()
            )
            item?.cta?.deeplink?.let { link ->
                DeeplinkNavigator.navigate(mContext, link)
            }
        }

        viewAllView()?.setOnClickListener {
            if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
            // Uses the same event name as the cta tap, but passes a null cta and the view-all
            // deeplink instead.
            val item =
                optionsList[absoluteAdapterPosition].data?.data as PaymentCarouselCardModel?

            Analytics.track(
                mContext,
                -1,
                absoluteAdapterPosition,
                "payment_carousel_card",
                null,
                item?.viewAll?.deeplink,
                null,
                item?.title,
                optionsList[absoluteAdapterPosition].cacheKey,
                HashMap()
            )


            item?.viewAll?.deeplink?.let { link ->
                DeeplinkNavigator.navigate(mContext, link)
            }
        }

    }

    override fun bind(option: WelleNiaModel) {
        // The safe cast turns data of another type into null, so the card then binds with no
        // title, no cta and no items.
        val pojo = option.data?.data as? PaymentCarouselCardModel
        setCardTitle(pojo?.title)
        setViewAll(pojo?.viewAll)

        if (pojo?.cta != null) {
            ctaView()?.visibility = View.VISIBLE
            ctaView()?.text = pojo.cta?.text
        } else {
            ctaView()?.visibility = View.GONE
        }

        // A new adapter is made on each bind with the card's cacheKey and the position at bind
        // time.
        val paymentsAdapter = PaymentItemsAdapter(hostContext(), pojo?.items, option.cacheKey, absoluteAdapterPosition)
        recyclerView()?.adapter = paymentsAdapter
        paymentsAdapter.setTitle(pojo?.title)
    }

}
