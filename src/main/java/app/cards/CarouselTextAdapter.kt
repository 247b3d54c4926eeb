/*
 * Shows a horizontal list of cards, each with a heading, subheading, image and an accept or reject
 * choice, where one status value for the whole adapter decides whether rows show the two buttons
 * or an accepted or rejected label. Each view holder looks up its views once and sets its click
 * listeners in init, and every listener finds its card from the holder's current adapter position.
 * Tapping a row records an analytics event and then opens the card's deeplink. Tapping accept or
 * reject swaps the buttons for the label, opens the deeplink with an "input" flag of true or
 * false, and reports 1 or 2 through updateUserResponse.
 */
package app.cards

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.wellenia.CardResponseModel
import co.jarvis.seth.R
import com.google.gson.JsonObject
import analytics.Analytics
import app.enums.DeeplinkNavigator
import app.enums.ImageLoader
import app.enums.Logger

/**
 * RecyclerView Adapter
 */

class CarouselTextAdapter(
    val mContext: Context,
    private val cards: ArrayList<CardResponseModel>?,
    val updateUserResponse: (Int) -> Unit,
    private var status: Int,
    val source: String?,
    val type: Int
) :
    RecyclerView.Adapter<CarouselTextAdapter.CarouselViewHolder>() {

    var sourceName: String? = null
    /**
     * Created once from mContext and reused by every onCreateViewHolder call.
     */
    val inflater: LayoutInflater = LayoutInflater.from(mContext)



    override fun getItemCount(): Int {
        // A null list counts as empty, so RecyclerView binds no rows.
        return cards?.size ?: 0
    }

    override fun onBindViewHolder(holder: CarouselViewHolder, position: Int) {

        // Rows only exist for positions below getItemCount, so when cards is null no row is bound
        // and this lookup is never reached.
        val item = cards?.get(position)
        item?.let {
            holder.heading.text = item.heading
            holder.subHeading.text = item.subHeading
            ImageLoader.loadProfile(holder.image, item.imageUrl, item.heading)

            // Every row takes its state from the single status field, not from its own card: 1
            // shows the accepted label, 2 shows the rejected label, and zero or less shows the
            // buttons. A positive value other than 1 or 2 changes neither view, so a recycled row
            // keeps whatever it showed before.
            if (status > 0) {
                if (status == 1) {
                    holder.emblemText.visibility = View.VISIBLE
                    holder.emblemText.text = ClassplusApplication.appContext.getString(R.string.accepted)
                    holder.acceptRejectLayout.visibility = View.GONE
                } else if (status == 2) {
                    holder.emblemText.visibility = View.VISIBLE
                    holder.emblemText.text = ClassplusApplication.appContext.getString(R.string.rejected)
                    holder.acceptRejectLayout.visibility = View.GONE
                }
            } else {
                holder.emblemText.visibility = View.GONE
                holder.acceptRejectLayout.visibility = View.VISIBLE
            }
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselViewHolder {

        val view = inflater.inflate(R.layout.item_carousel_with_text_three, parent, false)

        return CarouselViewHolder(view)
    }

    /**
     * Inner so that click handlers can reach the adapter's cards, mContext, type, source and
     * updateUserResponse.
     */
    inner class CarouselViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val heading: TextView = itemView.findViewById(R.id.heading)
        val subHeading: TextView  = itemView.findViewById(R.id.subHeading)
        val image: ImageView  = itemView.findViewById(R.id.image)
        val acceptButton: ImageView = itemView.findViewById(R.id.iv_accept)
        val rejectButton: ImageView  = itemView.findViewById(R.id.iv_reject)
        val acceptRejectLayout: LinearLayout  = itemView.findViewById(R.id.ll_accept_reject)
        val emblemText: TextView = itemView.findViewById(R.id.tv_emblem)

        /**
         * Listeners are set once per holder rather than per bind, so they read the position when
         * the tap happens.
         */
        init {
            itemView.setOnClickListener {
                onItemClick(this)
            }

            acceptButton.setOnClickListener {
                onAcceptClick(this)
            }

            rejectButton.setOnClickListener {
                onRejectClick(this)
            }
        }


        private fun onItemClick(holder: CarouselViewHolder) {
            try {
                // A holder no longer bound has position -1 and no item.
                val item = cards?.getOrNull(holder.getAbsoluteAdapterPosition())
                var properties: HashMap<String, Any> = HashMap()
                item?.heading?.let { properties["heading"] = it }
                item?.subHeading?.let { properties["sub_heading"] = it }
                item?.imageUrl?.let { properties["image_url"] = it }
                // The label string and the type passed to the constructor identify this card
                // layout in the analytics event.
                Analytics.trackCardClick(mContext, holder.getAbsoluteAdapterPosition(), type, "carousel_cards_with_text_3_card" , item?.cta, item?.cta?.deeplink, null, item?.title, source, properties)
            } catch (e: Exception) {
                // An analytics failure is only logged, and the navigation below still runs because
                // it sits outside the try block.
                Logger.logError(e)
            }

            cards?.getOrNull(holder.getAbsoluteAdapterPosition())?.cta?.deeplink?.let {
                DeeplinkNavigator.navigate(mContext, it, null)
            }
        }

        private fun onAcceptClick(holder: CarouselViewHolder) {
            // The label is set here directly because the adapter's status field is not changed,
            // and a later rebind falls back to what status says.
            holder.acceptRejectLayout.visibility = View.GONE
            holder.emblemText.visibility = View.VISIBLE
            holder.emblemText.text = ClassplusApplication.appContext.getString(R.string.accepted)

            cards?.getOrNull(holder.getAbsoluteAdapterPosition())?.cta?.deeplink?.let {
                // The deeplink carries "input" true to mark acceptance before it is opened.
                val requestParams = JsonObject()
                requestParams.addProperty("input", true)
                it.variables = requestParams
                DeeplinkNavigator.navigate(mContext, it, null)
            }

            // 1 matches the accepted status code that onBindViewHolder checks.
            updateUserResponse.invoke(1)
        }

        private fun onRejectClick(holder: CarouselViewHolder) {
            holder.acceptRejectLayout.visibility = View.GONE
            holder.emblemText.visibility = View.VISIBLE
            holder.emblemText.text = ClassplusApplication.appContext.getString(R.string.rejected)

            cards?.getOrNull(holder.getAbsoluteAdapterPosition())?.cta?.deeplink?.let {
                val requestParams = JsonObject()
                // The same path as accept, but with "input" false.
                requestParams.addProperty("input", false)
                it.variables = requestParams
                DeeplinkNavigator.navigate(mContext, it, null)
            }

            // 2 matches the rejected status code in onBindViewHolder.
            updateUserResponse.invoke(2)
        }

    }

}
