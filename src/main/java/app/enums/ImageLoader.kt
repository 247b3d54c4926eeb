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
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide

/** Loads images into views (through Glide); a person without a picture shows their initials. */
object ImageLoader {

    fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics).toInt()

    fun load(view: ImageView?, url: String?, placeholder: Drawable?) {
        if (view == null) return
        if (url.isNullOrEmpty()) {
            view.setImageDrawable(placeholder)
        } else {
            Glide.with(view).load(url).placeholder(placeholder).error(placeholder).into(view)
        }
    }

    fun loadProfile(view: ImageView, url: String?, name: String?) = load(view, url, InitialsDrawable(initials(name)))

    /** The url's image over a placeholder: a drawable, a drawable resource, or a person's name shown as initials. */
    @JvmStatic
    fun loadImage(view: ImageView, url: String?, placeholder: Any?) = load(view, url, when (placeholder) {
        is Drawable -> placeholder
        is Int -> ContextCompat.getDrawable(view.context, placeholder)
        is String -> InitialsDrawable(initials(placeholder))
        else -> null
    })

    // Batch details

    fun loadProfileImage(view: ImageView, url: String?, name: String?) = loadProfile(view, url, name)

    fun loadImageWithPlaceholder(view: ImageView, url: String?, @DrawableRes placeholder: Int) = loadImage(view, url, placeholder)

    /** The url's image in a card's background view. */
    fun loadBackground(view: ImageView, url: String?) = load(view, url, null)

    /** The text in the colour ("#RRGGBB"), else in the fallback colour. */
    fun setTextColor(view: TextView, colorHex: String?, fallbackHex: String) = view.setTextColor(
        try {
            Color.parseColor(colorHex)
        } catch (e: Exception) {
            Color.parseColor(fallbackHex)
        }
    )

    fun tintDrawable(drawable: Drawable, color: Int) = drawable.mutate().setTint(color)

    /** A name's initials on a circle of the colour. */
    fun avatarPlaceholder(name: String?, colorHex: String): Drawable? = InitialsDrawable(initials(name), Color.parseColor(colorHex))

    /** The text's compound drawables: start and end. */
    @JvmStatic
    fun setDrawables(view: TextView, start: Drawable?, end: Drawable?) =
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(start, null, end, null)

    fun initials(name: String?): String =
        name.orEmpty().split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.substring(0, 1).uppercase() }

    /** The initials of a name, white on a coloured circle. */
    class InitialsDrawable(val text: String, circleColor: Int = Color.parseColor("#5C6BC0")) : Drawable() {
        private val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = circleColor }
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
