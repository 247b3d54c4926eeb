// Stand-in for the discrete-scrollview library (com.yarolegovich), which no registry here serves:
// the members the app calls, written from its callers.
package com.yarolegovich.discretescrollview

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows a wrapped adapter's items over and over, so that a DiscreteScrollView can be scrolled
 * either way without end; it starts on the wrapped adapter's first item.
 */
class InfiniteScrollAdapter<T : RecyclerView.ViewHolder> private constructor(private val wrapped: RecyclerView.Adapter<T>) :
    RecyclerView.Adapter<T>() {
    private var view: DiscreteScrollView? = null

    /** The wrapped adapter's position of the item in the middle of the view. */
    val realCurrentPosition: Int
        get() = realPosition(view?.currentItem ?: 0)

    private fun realPosition(position: Int) = if (wrapped.itemCount == 0) 0 else position % wrapped.itemCount

    override fun getItemCount(): Int = if (wrapped.itemCount > 1) Int.MAX_VALUE else wrapped.itemCount

    override fun getItemViewType(position: Int): Int = wrapped.getItemViewType(realPosition(position))

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): T = wrapped.onCreateViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: T, position: Int) = wrapped.onBindViewHolder(holder, realPosition(position))

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Any other RecyclerView leaves view null here, unlike the library, which throws.
        // currentItem then reads as 0.
        view = recyclerView as? DiscreteScrollView
        if (wrapped.itemCount > 1) {
            val middle = Int.MAX_VALUE / 2
            recyclerView.scrollToPosition(middle - middle % wrapped.itemCount)
        }
    }

    companion object {
        fun <T : RecyclerView.ViewHolder> wrap(adapter: RecyclerView.Adapter<T>): InfiniteScrollAdapter<T> = InfiniteScrollAdapter(adapter)
    }
}
