/*
 * Shows each payment's heading, amount and due date in an item_payment row. A tap first calls
 * Analytics.track, which passes -1 on as the card type and cacheKey as the source, and then opens
 * the item's deeplink if there is one.
 */
package app.cards

import analytics.Analytics
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.enums.DeeplinkNavigator
import co.classplus.app.data.model.wellenia.PaymentCarousel.PaymentCarouselCardModel.PaymentItem
import co.jarvis.seth.R

/** The payments of the payments card; a tap is tracked with the card's position and cache key, then opens the payment. */
class PaymentItemsAdapter(
    private val context: Context,
    private val items: ArrayList<PaymentItem>?,
    private val cacheKey: String?,
    private val cardPosition: Int
) : RecyclerView.Adapter<PaymentItemsAdapter.PaymentViewHolder>() {
    /**
     * Read at tap time, so a setTitle after binding still reaches the tracked event.
     */
    private var title: String? = null

    fun setTitle(title: String?) {
        this.title = title
    }

    inner class PaymentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val heading: TextView = view.findViewById(R.id.tv_payment_heading)
        val amount: TextView = view.findViewById(R.id.tv_payment_amount)
        val dueDate: TextView = view.findViewById(R.id.tv_payment_due)
    }

    /**
     * A null list gives no rows.
     */
    override fun getItemCount(): Int = items?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PaymentViewHolder =
        PaymentViewHolder(LayoutInflater.from(context).inflate(R.layout.item_payment, parent, false))

    override fun onBindViewHolder(holder: PaymentViewHolder, position: Int) {
        val item = items?.get(position)
        holder.heading.text = item?.heading
        holder.amount.text = item?.amount
        holder.dueDate.text = item?.dueDate
        holder.itemView.setOnClickListener {
            // The event is tracked even when the item has no deeplink to open.
            Analytics.track(context, -1, cardPosition, "payment_carousel_card", null, item?.deeplink, item?.heading, title, cacheKey, HashMap())
            item?.deeplink?.let { DeeplinkNavigator.navigate(context, it) }
        }
    }
}
