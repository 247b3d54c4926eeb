// Stand-in for the discrete-scrollview library (com.yarolegovich), which no registry here serves:
// the members the app calls, written from its callers.
package com.yarolegovich.discretescrollview.transform

import android.view.View
import kotlin.math.abs
import kotlin.math.min

/** Transforms an item of a DiscreteScrollView by its distance from the middle (in item widths). */
interface DiscreteScrollItemTransformer {
    fun transformItem(item: View, position: Float)
}

/** The point that an item is scaled about. */
class Pivot {
    enum class X { CENTER }

    enum class Y { CENTER }
}

/** Scales the item in the middle to the largest size and those a width or more away to the smallest. */
class ScaleTransformer private constructor(private val maxScale: Float, private val minScale: Float) : DiscreteScrollItemTransformer {

    override fun transformItem(item: View, position: Float) {
        // Always the centre here. The library's Builder can also pivot on an edge.
        item.pivotX = item.width / 2f
        item.pivotY = item.height / 2f
        val scale = maxScale - (maxScale - minScale) * min(1f, abs(position))
        item.scaleX = scale
        item.scaleY = scale
    }

    class Builder {
        private var maxScale = 1f
        private var minScale = 0.8f

        fun setMaxScale(scale: Float) = apply { maxScale = scale }

        fun setMinScale(scale: Float) = apply { minScale = scale }

        /** Only the centre is used as a pivot. */
        fun setPivotX(pivot: Pivot.X) = this

        fun setPivotY(pivot: Pivot.Y) = this

        fun build() = ScaleTransformer(maxScale, minScale)
    }
}
