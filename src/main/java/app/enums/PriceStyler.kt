package app.enums

import android.graphics.Paint
import android.widget.TextView

/** Prices on the course cards: a list price is struck through when the card says so. */
object PriceStyler {
    fun setStrikeThrough(strike: Boolean, view: TextView) {
        // Only the strike-through bit is toggled; any other paint flags on the view are kept.
        view.paintFlags = if (strike) view.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG else view.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
    }
}
