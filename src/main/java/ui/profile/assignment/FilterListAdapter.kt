/*
 * Keeps an id-keyed list of items shown as checkboxes, plus a set of selected ids. Until
 * toggleViewMore expands the list, it shows at most VISIBLE_ROWS rows. The bulk calls replace the
 * whole set through select, while a single row's checkbox adds or removes one id. Both paths end
 * in changed, which reports the count and then the all-selected flag to the one listener held.
 */
package ui.profile.assignment

import android.view.ViewGroup
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.ui.common.bottomSheet.MyBottomSheetDTO

/**
 * A filter sheet's checkable list (batches, courses): its first five rows until "view more", and
 * the selection, whose count and all-selected state go to the listener at each change.
 */
open class FilterListAdapter : RecyclerView.Adapter<FilterListAdapter.Holder>() {

    interface FilterSelectionListener {
        fun onAllSelectionChanged(isAllSelected: Boolean)
        fun onSelectionCountChanged(count: Int)
    }

    class Holder(val checkBox: CheckBox) : RecyclerView.ViewHolder(checkBox)

    private val items = ArrayList<MyBottomSheetDTO>()
    /**
     * Insertion-ordered ids. Because it is a set, an id given twice counts once, so duplicates
     * passed to restoreSelection or selectAll don't raise the reported count.
     */
    private val selected = LinkedHashSet<Int>()
    private var expanded = false
    private var listener: FilterSelectionListener? = null

    /**
     * Returns a new list copied from the set, so a caller holding it can't change the selection
     * through it.
     */
    val selectedIds: Collection<Int>?
        get() = ArrayList(selected)

    fun setItems(items: List<MyBottomSheetDTO>) {
        this.items.clear()
        this.items.addAll(items)
        notifyDataSetChanged()
    }

    fun setSelectionListener(listener: FilterSelectionListener) {
        this.listener = listener
    }

    fun selectAll() = select(items.map { it.id })

    fun deselectAll() = select(emptyList())

    fun clearSelection() = select(emptyList())

    fun restoreSelection(ids: HashSet<Int>) = select(ids)

    /**
     * False for an empty list. Selected ids that are no longer among the items don't affect the
     * result.
     */
    fun isAllSelected() = items.isNotEmpty() && items.all { it.id in selected }

    fun toggleViewMore() {
        expanded = !expanded
        notifyDataSetChanged()
    }

    /**
     * The set is replaced, not merged, so ids selected before the call are gone afterwards.
     */
    private fun select(ids: Collection<Int>) {
        selected.clear()
        selected.addAll(ids)
        notifyDataSetChanged()
        changed()
    }

    private fun changed() {
        listener?.onSelectionCountChanged(selected.size)
        listener?.onAllSelectionChanged(isAllSelected())
    }

    /**
     * Collapsed, 12 items show 5 rows and 3 items show 3. Expanded, all 12 show.
     */
    override fun getItemCount() = if (expanded) items.size else items.size.coerceAtMost(VISIBLE_ROWS)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(CheckBox(parent.context))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.checkBox.text = item.name
        // The listener is detached before the checked state is set, so that a recycled holder's
        // old listener doesn't fire for its previous item and alter the selection.
        holder.checkBox.setOnCheckedChangeListener(null)
        holder.checkBox.isChecked = item.id in selected
        holder.checkBox.setOnCheckedChangeListener { _, checked ->
            if (checked) selected.add(item.id) else selected.remove(item.id)
            changed()
        }
    }

    companion object {
        const val VISIBLE_ROWS = 5
    }
}
