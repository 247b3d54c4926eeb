/*
 * Shows the shared identity text and, while attached, steps itself round its parent's four corners
 * every REVOLVE_MS by changing its translation; attach starts the stepping, detach removes it, and
 * the companion's values are shared by all instances.
 */
package co.classplus.app.utils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The identity watermark laid over protected content: it shows the signed-in identity while the
 * app-wide flag is on, and moves to another corner every few seconds.
 */
class RevolveTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private var corner = 0
    private val revolve = object : Runnable {
        override fun run() {
            // Order is top-left, top-right, bottom-left, bottom-right; in a 1080-wide parent a
            // 300-wide view gets translationX 780 at odd corners.
            corner = (corner + 1) % 4
            val parent = parent as? android.view.View ?: return
            translationX = if (corner % 2 == 0) 0f else (parent.width - width).toFloat()
            translationY = if (corner < 2) 0f else (parent.height - height).toFloat()
            postDelayed(this, REVOLVE_MS)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Read once per attach, so a later setIdentity shows only after the view is attached
        // again.
        text = currentIdentity
        visibility = if (isShown) VISIBLE else GONE
        postDelayed(revolve, REVOLVE_MS)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(revolve)
        super.onDetachedFromWindow()
    }

    companion object {
        const val REVOLVE_MS = 5000L
        var currentIdentity: String = ""
            private set
        var isIdentityVisible = false
            private set

        @JvmStatic
        fun setIdentity(identity: String) {
            currentIdentity = identity
        }

        @JvmStatic
        fun setVisible(visible: Boolean) {
            isIdentityVisible = visible
        }
    }
}
