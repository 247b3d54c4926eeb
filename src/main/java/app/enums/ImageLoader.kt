package app.enums

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide

/** Loads images into views (through Glide); a person without a picture shows their initials. */
object ImageLoader {

    fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics).toInt()

    fun load(view: ImageView, url: String?, placeholder: Drawable?) {
        if (url.isNullOrEmpty()) {
            view.setImageDrawable(placeholder)
        } else {
            Glide.with(view).load(url).placeholder(placeholder).error(placeholder).into(view)
        }
    }

    fun loadProfile(view: ImageView, url: String?, name: String?) = load(view, url, InitialsDrawable(initials(name)))

    @JvmStatic
    fun loadImage(view: ImageView, url: String?, name: String?) = loadProfile(view, url, name)

    // User profile info (issue 13): a picture with its placeholder, or a person's with their initials
    fun loadImage(view: ImageView, url: String?, placeholder: Drawable?) = load(view, url, placeholder)

    fun loadImageOrInitials(view: ImageView, url: String?, name: String?) = loadProfile(view, url, name)

    /** The text's compound drawables: start and end. */
    @JvmStatic
    fun setDrawables(view: TextView, start: Drawable?, end: Drawable?) =
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(start, null, end, null)

    fun initials(name: String?): String =
        name.orEmpty().split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.substring(0, 1).uppercase() }

    /** The initials of a name, white on a coloured circle. */
    class InitialsDrawable(val text: String) : Drawable() {
        private val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#5C6BC0") }
        private val letters = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }

        override fun draw(canvas: Canvas) {
            val r = bounds.width().coerceAtMost(bounds.height()) / 2f
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), r, circle)
            letters.textSize = r * 0.8f
            canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() - (letters.descent() + letters.ascent()) / 2, letters)
        }

        override fun setAlpha(alpha: Int) {
            circle.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            circle.colorFilter = colorFilter
        }

        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
