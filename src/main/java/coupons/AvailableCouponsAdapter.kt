/*
 * Shows each AvailableCoupon in the shared overview row, packing discount, title and validity into
 * the title cell and code plus action into the value cell.
 */
package coupons

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.jarvis.seth.R

/** One coupon on offer: its discount, title, validity, code and action. */
data class AvailableCoupon(val discountText: String, val title: String, val validity: String, val code: String, val action: String)

/** The coupons a tutor's course has on offer. */
class AvailableCouponsAdapter(private val coupons: ArrayList<AvailableCoupon>) :
    RecyclerView.Adapter<AvailableCouponsAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_row_title)
        val value: TextView = view.findViewById(R.id.tv_row_value)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_overview_row, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val coupon = coupons[position]
        // For discount "20% OFF", title "Starter" and validity "Valid till Sunday", the cell reads
        // "20% OFF · Starter" with "Valid till Sunday" on the next line.
        holder.title.text = "${coupon.discountText} · ${coupon.title}\n${coupon.validity}"
        // Code and action are joined by one space, e.g. "SAVE20 Apply".
        holder.value.text = "${coupon.code} ${coupon.action}"
    }

    override fun getItemCount() = coupons.size
}
