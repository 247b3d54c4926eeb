package app.enums

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView

/** The app's info balloons: a text in a popup under the view it tells about. */
object BalloonFactory {
    fun create(context: Context, text: String) = Balloon(context, text)
}

/** A popup with a text, shown under an anchor; a tap on it runs its click listener and closes it. */
class Balloon(context: Context, text: String) {
    val textView = TextView(context).apply {
        this.text = text
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.parseColor("#37474F"))
        // These paddings are pixels, so their size on screen varies with screen density.
        setPadding(24, 16, 24, 16)
    }
    /**
     * Focusable, so the popup takes key input and the back key closes it.
     */
    val popup = PopupWindow(textView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

    /** The view that show() puts the balloon under. */
    var anchor: View? = null

    fun setOnBalloonClickListener(listener: () -> Unit) = textView.setOnClickListener {
        // Closes first, so the popup is gone before the listener runs.
        popup.dismiss()
        listener()
    }

    fun showAlignBottom(anchor: View) = popup.showAsDropDown(anchor)

    /**
     * With no anchor set, nothing is shown and the result is null.
     */
    fun show() = anchor?.let { showAlignBottom(it) }

    val isShowing get() = popup.isShowing
}
