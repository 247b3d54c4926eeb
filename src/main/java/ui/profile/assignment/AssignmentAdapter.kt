package ui.profile.assignment

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.studentprofile.Assignment.AssignmentModel
import performance.ui.FilterHeaderHolder
import performance.ui.HEADER_ROW
import performance.ui.TEST_ROW
import performance.ui.TestRowHolder

/**
 * The student's assignments under a filter header ([onFiltersRequested]); a row's tap asks the
 * selection listener to open its deeplink.
 */
class AssignmentAdapter(
    private val onFiltersRequested: () -> Unit,
    private val items: ArrayList<AssignmentModel> = ArrayList()
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface SelectionListener {
        fun openDeeplink(assignmentModel: AssignmentModel)
    }

    private var selectionListener: SelectionListener? = null
    private var filtersApplied = false

    fun setSelectionListener(listener: SelectionListener) {
        selectionListener = listener
    }

    fun setAssignments(assignments: ArrayList<AssignmentModel>) {
        items.clear()
        items.addAll(assignments)
        notifyDataSetChanged()
    }

    /** A later page, after the rows shown. */
    fun addAssignments(assignments: ArrayList<AssignmentModel>) {
        items.addAll(assignments)
        // The start shifts by one for the header: 4 rows shown plus 4 more gives items.size 8,
        // inserted at positions 5 to 8.
        notifyItemRangeInserted(items.size + 1 - assignments.size, assignments.size)
    }

    /** The list ended with nothing to show: the rows go, the filter header stays. */
    fun setEndReached() = setAssignments(ArrayList())

    /** Marks the filter header as applied; the fragment passes whether any filter is set. */
    fun setFiltersApplied(applied: Boolean) {
        filtersApplied = applied
        // Rebinds only the header, which is always position 0.
        notifyItemChanged(0)
    }

    /**
     * One more than the items for the header, so an empty list still shows the filter header.
     */
    override fun getItemCount() = items.size + 1

    override fun getItemViewType(position: Int) = if (position == 0) HEADER_ROW else TEST_ROW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        if (viewType == HEADER_ROW) FilterHeaderHolder(parent) else TestRowHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is FilterHeaderHolder) return holder.bind(filtersApplied, onFiltersRequested)
        // Rows sit one below their item, behind the header.
        val item = items[position - 1]
        (holder as TestRowHolder).bind(item) {
            // Without a listener a tap does nothing.
            selectionListener?.openDeeplink(item)
        }
    }
}
