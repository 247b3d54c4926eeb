package app.itemtouch

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/** A list whose rows are reordered by dragging ([ItemTouchCallback]). */
interface ItemTouchAdapter {
    /** A row is picked up for a drag (actionState non-zero) or let go (0, holder null). */
    fun updateIndicator(holder: RecyclerView.ViewHolder?, actionState: Int)

    /**
     * Return true when the rows were swapped; ItemTouchHelper then treats the move as done.
     */
    fun onItemMove(from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean
}

/** The [ItemTouchHelper] callback that hands a vertical drag (after a long press) to its [ItemTouchAdapter]. */
class ItemTouchCallback(private val adapter: ItemTouchAdapter) : ItemTouchHelper.Callback() {

    /**
     * Drag up or down only. Swipe flags are 0, so rows never swipe.
     */
    override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
        makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder) =
        adapter.onItemMove(viewHolder, target)

    /**
     * Not reached, since no swipe directions are allowed.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) = Unit

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
        super.onSelectedChanged(viewHolder, actionState)
        // Called after super. On release the holder is null and actionState is idle (0).
        adapter.updateIndicator(viewHolder, actionState)
    }
}
