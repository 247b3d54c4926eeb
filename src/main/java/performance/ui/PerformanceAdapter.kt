package performance.ui

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.student.dashboard.StudentBatchTest

/**
 * The student's tests with their marks, under a filter header when the sub-tab has filters
 * ([filterEnabled]; a tap on it goes to [listener] with its position); a test's tap goes to the
 * test click listener.
 */
class PerformanceAdapter(
    context: Context?,
    private val items: ArrayList<StudentBatchTest>,
    private val filterEnabled: Boolean,
    private val listener: (position: Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /** Rows have nothing to select: it has no calls. */
    interface SelectionListener

    interface TestClickListener {
        fun onTestClick(test: StudentBatchTest?)
    }

    private var testClickListener: TestClickListener? = null
    private var filtersApplied = false
    /**
     * When filters are on, the header sits at position 0 and test i at position i + 1.
     */
    private val headerRows get() = if (filterEnabled) 1 else 0

    fun setSelectionListener(listener: SelectionListener) = Unit

    fun setOnTestClickListener(listener: TestClickListener) {
        testClickListener = listener
    }

    /**
     * items is the caller's own list, so this empties it for the caller too.
     */
    fun clear() {
        items.clear()
        notifyDataSetChanged()
    }

    /** Marks the filter header as applied; the fragment passes whether any filter is set. */
    fun setFiltersApplied(applied: Boolean) {
        // Redraws every row, not just the header.
        filtersApplied = applied
        notifyDataSetChanged()
    }

    /**
     * Three tests with filters give 4 rows, and an empty list with filters still shows the header.
     */
    override fun getItemCount() = items.size + headerRows

    override fun getItemViewType(position: Int) = if (position < headerRows) HEADER_ROW else TEST_ROW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        if (viewType == HEADER_ROW) FilterHeaderHolder(parent) else TestRowHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header's tap passes its position, always 0.
        if (holder is FilterHeaderHolder) return holder.bind(filtersApplied) { listener(position) }
        // Shifts past the header, so with filters position 1 is items[0].
        val test = items[position - headerRows]
        (holder as TestRowHolder).bind(test) {
            // With no listener set, the tap goes nowhere.
            testClickListener?.onTestClick(test)
        }
    }
}
