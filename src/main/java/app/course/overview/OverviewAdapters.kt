/*
 * Drives the course overview's lists through one base RecyclerView adapter. RowAdapter binds each
 * row by asking the subclass for a title and value pair, plus an optional selected flag, and
 * routes taps to onRowClick. Each subclass only supplies its count, its pair and, where needed,
 * its tap handling. The coupon and validity adapters keep the selected row as an index, where -1
 * means none, and redraw everything whenever it changes. Most setters swap the backing list and
 * then call notifyDataSetChanged.
 */
package app.course.overview

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.base.UserBaseModel
import co.classplus.app.data.model.videostore.course.CourseFooterModel
import co.classplus.app.data.model.videostore.course.CourseListModel
import co.classplus.app.data.model.videostore.overview.CouponPriceDetail
import co.classplus.app.data.model.videostore.overview.CouponsModel
import co.classplus.app.data.model.videostore.overview.GetOverviewModel
import co.classplus.app.data.model.videostore.overview.live.UpcomingLiveModel
import co.jarvis.seth.R

// The course overview's lists. Each row (item_overview_row) shows a title and a value.

abstract class RowAdapter : RecyclerView.Adapter<RowAdapter.RowHolder>() {

    /**
     * Looks up both TextViews once when the holder is created, so binding only sets text.
     */
    class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tv_row_title)
        val value: TextView = view.findViewById(R.id.tv_row_value)
    }

    /**
     * Either half may be null, which leaves that TextView empty.
     */
    abstract fun row(position: Int): Pair<CharSequence?, CharSequence?>

    open fun isSelected(position: Int) = false

    /**
     * The default ignores taps, although every row still gets a click listener.
     */
    open fun onRowClick(position: Int) = Unit

    /**
     * Passes false for attachToRoot because the RecyclerView adds the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_overview_row, parent, false))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val (title, value) = row(position)
        holder.title.text = title
        holder.value.text = value
        // Highlighting relies only on the view's selected state, which a state-list background can
        // read.
        holder.itemView.isSelected = isSelected(position)
        holder.itemView.setOnClickListener {
            // Reads the position when the click happens, not when the row was bound, because rows
            // can move afterwards. NO_POSITION, for a row being removed, drops the click.
            if (holder.bindingAdapterPosition != RecyclerView.NO_POSITION) onRowClick(holder.bindingAdapterPosition)
        }
    }
}

/** The coupons a tutor's course offers; a tap applies one. */
class CouponAdapter(
    private val context: Context,
    private var coupons: ArrayList<CouponsModel>,
    private val listener: LiveClassListener
) : RowAdapter() {
    /**
     * -1 marks no coupon, because real positions start at 0.
     */
    private var selected = -1

    interface LiveClassListener {
        fun onCouponSelected(couponsModel: CouponsModel)
        fun onLiveClassClick(upcomingLiveModel: UpcomingLiveModel, position: Int)
        fun onLiveClassDotMenuClick(upcomingLiveModel: UpcomingLiveModel, position: Int)
    }

    /**
     * Keeps the caller's list rather than a copy. selected keeps its index, so it marks whichever
     * coupon now sits at that position.
     */
    fun setCoupons(list: ArrayList<CouponsModel>) {
        coupons = list
        notifyDataSetChanged()
    }

    /**
     * A null list becomes an empty one, which gives 0 rows.
     */
    fun updateCoupons(list: ArrayList<CouponsModel>?) = setCoupons(list ?: ArrayList())

    fun updateList(list: ArrayList<CouponsModel>) = setCoupons(list)

    fun setList(list: ArrayList<CouponsModel>?) = updateCoupons(list)

    /**
     * Redraws every row because both the old and the new highlight must be rebound. Passing -1
     * clears the highlight.
     */
    fun selectCoupon(position: Int) {
        selected = position
        notifyDataSetChanged()
    }

    override fun getItemCount() = coupons.size
    override fun isSelected(position: Int) = position == selected
    /**
     * The coupon's code fills the title and its name fills the value. A null coupon leaves both
     * blank.
     */
    override fun row(position: Int) = coupons[position].coupon?.code to coupons[position].coupon?.name
    /**
     * Only reports the tap and leaves the highlight unchanged, so the caller must call
     * selectCoupon to move it.
     */
    override fun onRowClick(position: Int) = listener.onCouponSelected(coupons[position])
}

/** A student's coupons in the apply-coupon sheet; a tap applies one. */
class StudentCouponAdapter(private var coupons: ArrayList<CouponsModel>, private val listener: ApplyCouponListener) : RowAdapter() {

    interface ApplyCouponListener {
        fun applyCoupon(couponsModel: CouponsModel)
    }

    /**
     * A null list shows no rows. This adapter never highlights a row.
     */
    fun setList(list: ArrayList<CouponsModel>?) {
        coupons = list ?: ArrayList()
        notifyDataSetChanged()
    }

    fun updateList(list: ArrayList<CouponsModel>?) = setList(list)

    override fun getItemCount() = coupons.size
    override fun row(position: Int) = coupons[position].coupon?.code to coupons[position].coupon?.name
    override fun onRowClick(position: Int) = listener.applyCoupon(coupons[position])
}

/** The rows of a price breakdown: label and amount. */
class PriceBreakdownAdapter(private var details: ArrayList<CouponPriceDetail>) : RowAdapter() {

    fun setList(list: ArrayList<CouponPriceDetail>) {
        details = list
        notifyDataSetChanged()
    }

    /**
     * updateList and submitList are the same as setList.
     */
    fun updateList(list: ArrayList<CouponPriceDetail>) = setList(list)

    fun submitList(list: ArrayList<CouponPriceDetail>) = setList(list)

    override fun getItemCount() = details.size
    override fun row(position: Int) = details[position].label to details[position].value
}

/** The course's co-owners. */
class CoownerAdapter(private val listener: CoownerListener) : RowAdapter() {
    /**
     * The adapter owns this list and fills it only through setOwners and clear.
     */
    private val owners = ArrayList<UserBaseModel>()

    interface CoownerListener

    fun clear() {
        owners.clear()
        notifyDataSetChanged()
    }

    /**
     * Adds to the owners already shown instead of replacing them, so a caller that wants a fresh
     * list calls clear first.
     */
    fun setOwners(context: Context, list: List<UserBaseModel>) {
        owners.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = owners.size
    override fun row(position: Int) = owners[position].name to owners[position].email
}

/** The course's validity options with their prices; a tap chooses one. */
class MultipleValidityAdapter(
    private val context: Context,
    private var validities: ArrayList<GetOverviewModel.MultipleValidityModel>,
    var priceMap: HashMap<Int, ArrayList<CouponPriceDetail>>,
    private val listener: ValidityListener
) : RowAdapter() {
    private var selected = -1

    interface ValidityListener {
        fun onValiditySelected(validityId: Int)
    }

    /**
     * Copies the given list, so later changes to the caller's list don't show until the next call.
     */
    fun setValidities(list: List<GetOverviewModel.MultipleValidityModel>) {
        validities = ArrayList(list)
        notifyDataSetChanged()
    }

    fun highlightPosition(position: Int) {
        selected = position
        notifyDataSetChanged()
    }

    /**
     * Returns -1 while no validity has been chosen.
     */
    fun selectedPosition() = selected

    /**
     * Replaces the whole map, which is keyed by validity id.
     */
    fun updateValidityPrices(prices: HashMap<Int, ArrayList<CouponPriceDetail>>) {
        priceMap = prices
        notifyDataSetChanged()
    }

    override fun getItemCount() = validities.size
    override fun isSelected(position: Int) = position == selected
    /**
     * The value is the last price detail listed for this validity's id, else the validity's own
     * price. For example, the map {7: [mrp, discount, total]} shows the total's value for validity
     * 7, and a missing id or empty list falls back to price.
     */
    override fun row(position: Int) =
        validities[position].text to (priceMap[validities[position].id]?.lastOrNull()?.value ?: validities[position].price)

    /**
     * Highlights the row before reporting, and reports the validity's id, not its position.
     */
    override fun onRowClick(position: Int) {
        highlightPosition(position)
        listener.onValiditySelected(validities[position].id)
    }
}

/** The course's footer cards, and courses a tap opens. */
class CourseAdapter(private val items: ArrayList<Any>, private val listener: CourseListener) : RowAdapter() {

    interface CourseListener {
        fun onCourseClick(course: co.classplus.app.data.model.videostore.course.CourseBaseModel)
        fun onCourseAction(position: Int, checkoutLink: String?)
    }

    /**
     * Clears and refills the list given to the constructor, so the caller's own list changes too.
     */
    fun updateItems(list: ArrayList<CourseFooterModel>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * The position must already exist in items, otherwise the call throws. Only that row is
     * redrawn.
     */
    fun updateCourse(position: Int, course: CourseListModel.CourseList) {
        items[position] = course
        notifyItemChanged(position)
    }

    override fun getItemCount() = items.size
    override fun row(position: Int) = when (val item = items[position]) {
        is CourseFooterModel -> item.text to null
        is CourseListModel.CourseList -> item.name to item.price
        else -> null to null
    }

    /**
     * Only course rows respond to a tap; footer rows do nothing.
     */
    override fun onRowClick(position: Int) {
        (items[position] as? CourseListModel.CourseList)?.let { listener.onCourseClick(it) }
    }
}

/** The bundles a course is sold in. */
class BundleAdapter(private val bundles: List<GetOverviewModel.BundleModel>) : RowAdapter() {
    /**
     * Rows show only the bundle name and have no value.
     */
    override fun getItemCount() = bundles.size
    override fun row(position: Int) = bundles[position].name to null
}

class HeadingItem(val text: String?, val isBold: Boolean)

class TextItem(val text: String, val number: Int)

/** A restriction's heading, then its texts numbered from 1. */
class RestrictionAdapter(private val items: MutableList<Any>) : RowAdapter() {
    override fun getItemCount() = items.size
    /**
     * A TextItem("No downloads", 2) shows "2." as its title and the text as its value, and the
     * number comes from the caller, not the position.
     */
    override fun row(position: Int) = when (val item = items[position]) {
        is HeadingItem -> item.text to null
        is TextItem -> "${item.number}." to item.text
        else -> null to null
    }
}

/**
 * A common base so one list can mix sections, recipients and dividers.
 */
open class ViewItem

class SectionItem(val title: String) : ViewItem()

class RecipientItem(val text: String) : ViewItem()

/**
 * Falls to the adapter's else branch, so it shows as a row with both texts blank.
 */
class DividerItem : ViewItem()

/** Who may see a restricted video or the preview, by section. */
class RecipientAdapter(private val items: ArrayList<ViewItem>) : RowAdapter() {
    override fun getItemCount() = items.size
    /**
     * Section titles fill the title column, and recipients fill only the value column.
     */
    override fun row(position: Int) = when (val item = items[position]) {
        is SectionItem -> item.title to null
        is RecipientItem -> null to item.text
        else -> null to null
    }
}
