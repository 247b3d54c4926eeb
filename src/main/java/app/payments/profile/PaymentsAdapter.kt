/*
 * Turns a payments summary and three instalment lists into one flat row list, then binds each row
 * to one of two layouts. Call updateData to fill the list; each call replaces all rows. Summary
 * rows and group headers share the header layout, and instalments use their own layout. Taps go to
 * two optional listeners that are read only when a tap happens, so they can be set before or after
 * the data arrives.
 */
package app.payments.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.enums.CountFormatter
import app.enums.CurrencyFormatter
import app.enums.DateUtils2
import co.classplus.app.data.model.payments.transactions.FeeTransaction
import co.classplus.app.data.model.studentprofile.payments.PaymentsResponseModel
import co.jarvis.seth.R
import com.google.gson.Gson

/**
 * The payments tab's list: the fee summary, then the due, upcoming and paid instalments, each
 * group under a header that opens the whole group ([TYPE_DUE], [TYPE_UPCOMING], [TYPE_PAID]).
 */
class PaymentsAdapter : RecyclerView.Adapter<PaymentsAdapter.RowHolder>() {

    interface OnTransactionClickListener {
        fun onTransactionClick(feeTransaction: FeeTransaction)
    }

    interface OnInstalmentClickListener {
        fun onInstalmentClick(type: Int, title: String, instalments: String)
    }

    /**
     * Both listeners start as null, and a tap that comes before its listener is set is ignored.
     */
    private var transactionListener: OnTransactionClickListener? = null
    private var instalmentListener: OnInstalmentClickListener? = null

    /** Each row: the summary, a group's header (its type and instalments) or an instalment. */
    private val rows = ArrayList<Any>()

    /**
     * Holds the same list object that was passed to updateData, not a copy, so the instalments
     * sent on a header tap are the ones shown under it.
     */
    private class Header(val type: Int, val instalments: ArrayList<FeeTransaction>)

    fun setOnTransactionClickListener(listener: OnTransactionClickListener) {
        transactionListener = listener
    }

    fun setOnInstalmentClickListener(listener: OnInstalmentClickListener) {
        instalmentListener = listener
    }

    fun updateData(
        summary: PaymentsResponseModel.Summary?, due: ArrayList<FeeTransaction>,
        upcoming: ArrayList<FeeTransaction>, paid: ArrayList<FeeTransaction>
    ) {
        // Rows come out in a fixed order: the summary when it is non-null, then each non-empty
        // group as its header followed by its instalments. For example, a summary, 2 due, 0
        // upcoming and 1 paid give 6 rows: Summary, Header(DUE), t, t, Header(PAID), t.
        rows.clear()
        summary?.let { rows.add(it) }
        listOf(TYPE_DUE to due, TYPE_UPCOMING to upcoming, TYPE_PAID to paid).filter { it.second.isNotEmpty() }.forEach { (type, list) ->
            rows.add(Header(type, list))
            rows.addAll(list)
        }
        // All rows are replaced, so the whole list is redrawn rather than animated item by item.
        notifyDataSetChanged()
    }

    override fun getItemCount() = rows.size

    /**
     * Type 1 is an instalment and 0 is anything else, so both the summary and the headers must
     * find tv_title and tv_subtitle in the header layout.
     */
    override fun getItemViewType(position: Int) = if (rows[position] is FeeTransaction) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = RowHolder(
        LayoutInflater.from(parent.context)
            .inflate(if (viewType == 1) R.layout.item_payments_instalment else R.layout.item_payments_header, parent, false)
    )

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val context = holder.itemView.context
        val format = CurrencyFormatter.create()
        when (val row = rows[position]) {
            is PaymentsResponseModel.Summary -> {
                holder.text(R.id.tv_title).text = context.getString(R.string.payments_total, format.format(row.totalAmount.toString()))
                holder.text(R.id.tv_subtitle).text =
                    context.getString(R.string.payments_paid_due, format.format(row.paidAmount.toString()), format.format(row.dueAmount.toString()))
                // Holders are recycled, so this clears any header click that a reused holder still
                // carries.
                holder.itemView.setOnClickListener(null)
            }
            is Header -> {
                // The type is used as the index into GROUP_TITLES, which works because TYPE_DUE,
                // TYPE_UPCOMING and TYPE_PAID are 0, 1 and 2, in the array's order.
                val title = context.getString(GROUP_TITLES[row.type])
                holder.text(R.id.tv_title).text = context.getString(R.string.payments_group, title, row.instalments.size)
                holder.text(R.id.tv_subtitle).setText(R.string.view_all)
                holder.itemView.setOnClickListener {
                    // The listener gets the resolved title and the group's instalments serialised
                    // to JSON by Gson, not the list itself.
                    instalmentListener?.onInstalmentClick(row.type, title, Gson().toJson(row.instalments))
                }
            }
            is FeeTransaction -> {
                holder.text(R.id.tv_name).text = context.getString(R.string.installment_name_number, row.transactionName, row.instalmentNumber)
                holder.text(R.id.tv_amount).text =
                    format.format(CountFormatter.getAmountWithTax(row.discountedAmount, row.taxType, row.taxValue).toString())
                // Only 1 counts as paid, and any other value is shown as due. Paid rows show
                // receiptDate, the others dueDate, both parsed with SERVER_DATE.
                val paid = row.isPaid == 1
                holder.text(R.id.tv_date).text = context.getString(
                    if (paid) R.string.paid_on else R.string.due_on,
                    DateUtils2.convertDateFormat(if (paid) row.receiptDate else row.dueDate, SERVER_DATE, DateUtils2.FORMAT_DATE)
                )
                holder.itemView.setOnClickListener { transactionListener?.onTransactionClick(row) }
            }
        }
    }

    class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Looks the view up on every bind, so every id that a bind asks for must exist in that
         * holder's layout.
         */
        fun text(id: Int): TextView = itemView.findViewById(id)
    }

    companion object {
        const val TYPE_DUE = 0
        const val TYPE_UPCOMING = 1
        const val TYPE_PAID = 2
        /**
         * A pattern with literal T and Z characters, not a parsed time zone.
         */
        const val SERVER_DATE = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        private val GROUP_TITLES = intArrayOf(R.string.due_instalments, R.string.upcoming_instalments, R.string.paid_instalments)
    }
}
