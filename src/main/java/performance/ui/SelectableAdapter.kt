package performance.ui

import ui.profile.assignment.FilterListAdapter

/** The filter sheet's checkable list under the names that the performance tab calls it by. */
class SelectableAdapter : FilterListAdapter() {

    interface SelectionListener : FilterSelectionListener {
        fun onSelectAllChanged(allSelected: Boolean)

        /**
         * Maps the base callback to this name, so implementers only override onSelectAllChanged.
         */
        override fun onAllSelectionChanged(isAllSelected: Boolean) = onSelectAllChanged(isAllSelected)
    }

    val isAllSelected: Boolean
        /**
         * JvmName keeps this getter from clashing on the JVM with the base's isAllSelected().
         */
        @JvmName("allSelected") get() = isAllSelected()

    /** Shows all rows, or the first five again. */
    fun notifyItemsChanged() = toggleViewMore()

    @JvmName("selectedIdList")
    fun getSelectedIds() = selectedIds
}
