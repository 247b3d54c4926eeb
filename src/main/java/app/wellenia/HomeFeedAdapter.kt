/*
 * Shows the home feed as a RecyclerView. Each card's type string is mapped to a HomeCardType
 * value, which serves as the view type, and onCreateViewHolder turns that value back into a holder
 * with its own layout. Binding hands the card at the position to that holder. The feedback and
 * carousel holders report changes through lambdas that write into the same optionsList the adapter
 * binds from. modelType gives the class or generic list type that a card type's content is parsed
 * into.
 */
package app.wellenia

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.enums.Constants.HomeCardType
import app.wellenia.holders.CarouselCardViewHolder
import app.wellenia.holders.CourseFeedbackViewHolder
import app.wellenia.holders.GamesCarouselViewHolder
import app.wellenia.holders.PaymentCarouselViewHolder
import app.wellenia.holders.ShareCardViewHolder
import callbacks.AdapterCallback
import cards.BaseCardViewHolder
import co.classplus.app.data.model.wellenia.CardResponseModel
import co.classplus.app.data.model.wellenia.LiveClassResponse
import co.classplus.app.data.model.wellenia.PaymentCarousel.PaymentCarouselCardModel
import co.classplus.app.data.model.wellenia.ShareCard.ShareCardModel
import co.classplus.app.data.model.wellenia.carouselFeaturedNew.CarouselCardItemNew
import co.classplus.app.data.model.wellenia.cards.WelleNiaModel
import co.classplus.app.data.model.wellenia.coursefeedback.CourseFeedbackModel
import co.classplus.app.data.model.wellenia.gamesListing.GamesModel
import co.jarvis.seth.R
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/** The home feed: one holder per card, picked by the card's type. */
class HomeFeedAdapter(
    private val context: Context,
    private val optionsList: ArrayList<WelleNiaModel>,
    private val callback: AdapterCallback
) : RecyclerView.Adapter<BaseCardViewHolder>() {

    override fun getItemCount(): Int = optionsList.size

    /**
     * The view type is the HomeCardType int for the card's type string, so cards of one type share
     * recycled holders, and onCreateViewHolder decodes the int back with getInstance.
     */
    override fun getItemViewType(position: Int): Int = HomeCardType.valueOfType(optionsList[position].type)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseCardViewHolder {
        // Inflates with the parent so the layout params apply, but without attaching, because
        // RecyclerView attaches the view itself.
        fun inflate(layout: Int) = LayoutInflater.from(context).inflate(layout, parent, false)
        return when (HomeCardType.getInstance(viewType)) {
            HomeCardType.GAMES_LISTING -> GamesCarouselViewHolder(inflate(R.layout.card_games), viewType, context, optionsList)
            HomeCardType.PAYMENT_CAROUSEL_CARDS -> PaymentCarouselViewHolder(inflate(R.layout.card_payments), viewType, context, optionsList)
            HomeCardType.FEEDBACK_CONTENT_RATING ->
                CourseFeedbackViewHolder(inflate(R.layout.card_feedback), viewType, context, optionsList) { position, model ->
                    optionsList[position].data?.data = model
                    // The new feedback model is stored in the card's data before the refresh, so
                    // the rebind at this position shows it; the carousel branch below only stores
                    // the status and does not rebind.
                    notifyItemChanged(position)
                }
            HomeCardType.SHARE, HomeCardType.SHARE_APP_NEW, HomeCardType.SHARE_APP_NEW_V2 ->
                ShareCardViewHolder(inflate(R.layout.card_share), viewType, context, optionsList)
            else -> CarouselCardViewHolder(inflate(R.layout.card_carousel), viewType, context, callback) { position, status ->
                optionsList[position].data?.status = status
            }
        }
    }

    /**
     * Holders of every type receive the whole WelleNiaModel and pick out their own content.
     */
    override fun onBindViewHolder(holder: BaseCardViewHolder, position: Int) = holder.bind(optionsList[position])

    companion object {
        /** The model of a card type's content; null for a type the feed doesn't show. */
        fun modelType(type: String?): Type? = when (HomeCardType.getInstance(HomeCardType.valueOfType(type))) {
            HomeCardType.GAMES_LISTING -> GamesModel::class.java
            HomeCardType.PAYMENT_CAROUSEL_CARDS -> PaymentCarouselCardModel::class.java
            HomeCardType.FEEDBACK_CONTENT_RATING -> CourseFeedbackModel::class.java
            HomeCardType.SHARE, HomeCardType.SHARE_APP_NEW, HomeCardType.SHARE_APP_NEW_V2 -> ShareCardModel::class.java
            // Carousel content is a JSON array, so an anonymous TypeToken subclass keeps the
            // ArrayList's element type, which a plain class literal would lose to erasure.
            HomeCardType.COURSE_IMAGE_CAROUSEL_NEW -> object : TypeToken<ArrayList<CarouselCardItemNew>>() {}.type
            HomeCardType.LIVE -> object : TypeToken<ArrayList<LiveClassResponse>>() {}.type
            // These list and pager carousels all parse into lists of CardResponseModel; any type
            // not named in this when yields null.
            HomeCardType.RECENTLY_ADDED_COURSE_DESIGN_CARD_NEW, HomeCardType.CAROUSEL_EVENTS, HomeCardType.CAROUSEL_CARDS_WITH_TEXT_3,
            HomeCardType.COURSE_IMAGE_CAROUSEL_V2, HomeCardType.BUY_NOW_PAYMENT_CARD, HomeCardType.PURCHASE_COURSE_DESIGN_CARD_NEW,
            HomeCardType.PURCHASE_COURSE_DESIGN_CARD, HomeCardType.CAROUSEL_PURCHASE_CARD_V2 -> object : TypeToken<ArrayList<CardResponseModel>>() {}.type
            else -> null
        }
    }
}
