// Stand-in for the discrete-scrollview library (com.yarolegovich), which no registry here serves:
// the members the app calls, written from its callers.
package com.yarolegovich.discretescrollview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.yarolegovich.discretescrollview.transform.DiscreteScrollItemTransformer
import kotlin.math.abs

/**
 * A horizontal list that comes to rest with one item in its middle (the current item); each item is
 * transformed by its distance from the middle, in item widths.
 */
class DiscreteScrollView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    private var transformer: DiscreteScrollItemTransformer? = null

    /** The adapter position of the item in the middle. */
    var currentItem = 0
        private set

    init {
        // This stub uses LinearLayoutManager and LinearSnapHelper. The library uses its own layout
        // manager.
        layoutManager = LinearLayoutManager(context, HORIZONTAL, false)
        LinearSnapHelper().attachToRecyclerView(this)
    }

    fun setItemTransformer(transformer: DiscreteScrollItemTransformer) {
        this.transformer = transformer
    }

    override fun scrollToPosition(position: Int) {
        currentItem = position
        super.scrollToPosition(position)
    }

    /** Each layout puts the current item in the middle. */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        val current = findViewHolderForAdapterPosition(currentItem)?.itemView
        if (current != null && scrollState == SCROLL_STATE_IDLE) scrollBy(current.left + current.width / 2 - width / 2, 0)
        transformItems()
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        transformItems()
    }

    override fun onScrollStateChanged(state: Int) {
        super.onScrollStateChanged(state)
        if (state == SCROLL_STATE_IDLE) middleChild()?.let { currentItem = getChildAdapterPosition(it) }
    }

    private fun middleChild(): View? =
        (0 until childCount).map { getChildAt(it) }.minByOrNull { abs(it.left + it.width / 2 - width / 2) }

    private fun transformItems() {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.width > 0) transformer?.transformItem(child, (child.left + child.width / 2 - width / 2).toFloat() / child.width)
        }
    }
}
