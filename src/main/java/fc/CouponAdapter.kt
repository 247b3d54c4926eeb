/*
 * Binds each CouponModel to an item_overview_row row, putting its title into tv_row_title and its
 * code into tv_row_value. The adapter reads the list it was given in place, so a caller that
 * changes that list must notify the adapter.
 */
package fc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.jarvis.seth.R

/** A coupon a reseller can pass on: its title and code. */
class CouponModel(val title: String, val code: String)

/** The coupons of the reseller coupon sheet. */
class CouponAdapter(private val coupons: ArrayList<CouponModel>) : RecyclerView.Adapter<CouponAdapter.Holder>() {

    /**
     * Finds both labels once per inflated row, so binding only sets text.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_row_title)
        val code: TextView = view.findViewById(R.id.tv_row_value)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_overview_row, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.title.text = coupons[position].title
        holder.code.text = coupons[position].code
    }

    override fun getItemCount() = coupons.size
}
