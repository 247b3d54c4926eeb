package app.enums

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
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

    /** The text's compound drawables: start and end. */
    @JvmStatic
    fun setDrawables(view: TextView, start: Drawable?, end: Drawable?) =
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(start, null, end, null)

    fun initials(name: String?): String =
        name.orEmpty().split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.substring(0, 1).uppercase() }

    // The other forms the course overview and its live-class lists call

    fun loadImage(view: ImageView, url: String?, placeholder: Drawable?) = load(view, url, placeholder)

    fun loadImage(view: ImageView, url: String?, placeholderRes: Int) =
        load(view, url, ContextCompat.getDrawable(view.context, placeholderRes))

    fun loadImageWithResource(view: ImageView, url: String?, placeholderRes: Int) = loadImage(view, url, placeholderRes)

    fun loadThumbnail(view: ImageView, url: String?, placeholderRes: Int) = loadImage(view, url, placeholderRes)

    /** A text's start icon from a url, sizePx square; the placeholder until it has loaded. */
    fun setIconFromUrl(view: TextView, url: String?, placeholder: Drawable?, sizePx: Int) {
        fun show(icon: Drawable?) {
            icon?.setBounds(0, 0, sizePx, sizePx)
            view.setCompoundDrawablesRelative(icon, null, null, null)
        }
        show(placeholder)
        if (!url.isNullOrEmpty()) {
            Glide.with(view).load(url).into(object : CustomTarget<Drawable>(sizePx, sizePx) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) = show(resource)
                override fun onLoadCleared(placeholder: Drawable?) = Unit
            })
        }
    }

    fun loadImage(view: TextView, url: String?, placeholder: Drawable?, sizePx: Int) = setIconFromUrl(view, url, placeholder, sizePx)

    /** The text colour from a hex string, else the fallback. */
    fun setTextColor(view: TextView, color: String?, fallback: Int) {
        view.setTextColor(parseColor(color) ?: fallback)
    }

    fun setTextColor(view: TextView, color: String?, fallback: String) = setTextColor(view, color, Color.parseColor(fallback))

    fun setTextColorOrDefault(view: TextView, color: String?, fallback: String) = setTextColor(view, color, fallback)

    fun applyTextColors(view: TextView, color: String?, fallback: Int) = setTextColor(view, color, fallback)

    fun setBackgroundColor(view: View, color: String?, fallback: Int) {
        view.setBackgroundColor(parseColor(color) ?: fallback)
    }

    /** Tints a background drawable in place. */
    fun setDrawableColor(drawable: Drawable?, color: Int) {
        drawable?.let { DrawableCompat.setTint(it.mutate(), color) }
    }

    fun tintDrawable(drawable: Drawable?, color: Int) = setDrawableColor(drawable, color)

    fun getColor(context: Context, colorRes: Int) = ContextCompat.getColor(context, colorRes)

    fun getColorCompat(context: Context, colorRes: Int) = getColor(context, colorRes)

    /** Content opened from a scope (course, batch) is tagged with that scope as its source type. */
    fun toSourceType(scope: Int): Int = scope

    private fun parseColor(color: String?): Int? = try {
        if (color.isNullOrEmpty()) null else Color.parseColor(color)
    } catch (e: IllegalArgumentException) {
        null
    }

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
