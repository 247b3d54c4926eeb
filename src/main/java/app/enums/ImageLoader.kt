package app.enums

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.bumptech.glide.Glide

/** Loads images into views (through Glide); a person without a picture shows their initials. */
object ImageLoader {

    /**
     * The result is truncated. At density 2.75, 3dp is 8.25 and gives 8.
     */
    fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics).toInt()

    /**
     * A null view is ignored.
     */
    private fun load(view: ImageView?, url: String?, placeholder: Drawable?) {
        if (view == null) return
        // An empty url shows the placeholder directly, without starting a Glide request.
        if (url.isNullOrEmpty()) {
            view.setImageDrawable(placeholder)
        } else {
            // The placeholder is also the error image, so a failed load still shows initials or
            // the placeholder.
            Glide.with(view).load(url).placeholder(placeholder).error(placeholder).into(view)
        }
    }

    /**
     * A profile without a picture shows the name's initials.
     */
    fun loadProfile(view: ImageView, url: String?, name: String?) = load(view, url, InitialsDrawable(initials(name)))

    /** The url's image over a placeholder: a drawable, a drawable resource, or a person's name shown as initials. */
    @JvmStatic
    fun loadImage(view: ImageView?, url: String?, placeholder: Any?) = load(view, url, when (placeholder) {
        is Drawable -> placeholder
        is Int -> view?.let { ContextCompat.getDrawable(it.context, placeholder) }
        is String -> InitialsDrawable(initials(placeholder))
        else -> null
    })

    /** A name's initials on a circle of the colour. */
    fun avatarPlaceholder(name: String?, colorHex: String): Drawable? = InitialsDrawable(initials(name), Color.parseColor(colorHex))

    /** The text's compound drawables: start and end. */
    @JvmStatic
    fun setDrawables(view: TextView, start: Drawable?, end: Drawable?) =
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(start, null, end, null)

    /**
     * Takes the first letters of the first two non-blank words, upper-cased: "hello big world"
     * gives "HB". Repeated spaces are fine. A null or blank name gives "".
     */
    fun initials(name: String?): String =
        name.orEmpty().split(" ").filter { it.isNotBlank() }.take(2).joinToString("") { it.substring(0, 1).uppercase() }

    /** A text's start icon from a url, sizePx square; the placeholder until it has loaded. */
    fun setIconFromUrl(view: TextView, url: String?, placeholder: Drawable?, sizePx: Int) {
        // setCompoundDrawablesRelative uses the drawable's own bounds, so without setBounds the
        // icon has no size.
        fun show(icon: Drawable?) {
            icon?.setBounds(0, 0, sizePx, sizePx)
            view.setCompoundDrawablesRelative(icon, null, null, null)
        }
        // The placeholder shows at once and is replaced only when the image arrives.
        show(placeholder)
        if (!url.isNullOrEmpty()) {
            // Glide loads the image at sizePx by sizePx.
            Glide.with(view).load(url).into(object : CustomTarget<Drawable>(sizePx, sizePx) {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) = show(resource)
                // On clear the last icon shown stays in place.
                override fun onLoadCleared(placeholder: Drawable?) = Unit
            })
        }
    }

    /** Content opened from a scope (course, batch) is tagged with that scope as its source type. */
    fun toSourceType(scope: Int): Int = scope

    /**
     * Null for a missing or unreadable colour; Color.parseColor throws IllegalArgumentException on
     * text it cannot read.
     */
    private fun parseColor(color: String?): Int? = try {
        if (color.isNullOrEmpty()) null else Color.parseColor(color)
    } catch (e: IllegalArgumentException) {
        null
    }

    /** The initials of a name, white on a coloured circle. */
    class InitialsDrawable(val text: String, circleColor: Int = Color.parseColor("#5C6BC0")) : Drawable() {
        private val circle = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = circleColor }
        private val letters = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }

        override fun draw(canvas: Canvas) {
            // The radius is half the shorter side, so the circle fits bounds that are not square.
            // 100 by 60 gives r = 30.
            val r = bounds.width().coerceAtMost(bounds.height()) / 2f
            canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), r, circle)
            // Text is 0.8 of the radius: r = 30 gives 24px.
            letters.textSize = r * 0.8f
            // Ascent is negative, so subtracting half of (descent + ascent) centres the letters
            // vertically on the circle.
            canvas.drawText(text, bounds.exactCenterX(), bounds.exactCenterY() - (letters.descent() + letters.ascent()) / 2, letters)
        }

        /**
         * Alpha and colour filter change only the circle; the letters stay opaque white.
         */
        override fun setAlpha(alpha: Int) {
            circle.alpha = alpha
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            circle.colorFilter = colorFilter
        }

        /**
         * Always translucent, because the corners outside the circle are transparent.
         */
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }

    // Home feed cards: the server's colours (hex strings) with a default for a missing or
    // unreadable one, and shapes tinted as backgrounds.

    fun loadRoundedImage(view: ImageView, url: String?, placeholder: Drawable?, radiusDp: Float) {
        if (url.isNullOrEmpty()) {
            view.setImageDrawable(placeholder)
        } else {
            // The radius is converted from dp to px. Glide applies the transform to the loaded
            // image, not to the placeholder.
            Glide.with(view).load(url).transform(RoundedCorners(dpToPx(radiusDp))).placeholder(placeholder).error(placeholder).into(view)
        }
    }

    fun getColor(context: Context, id: Int): Int = ContextCompat.getColor(context, id)

    /**
     * A null, empty or unreadable colour gives the default; "#zzz" gives the default.
     */
    fun parseColor(color: String?, default: Int): Int =
        if (color.isNullOrEmpty()) default else try {
            Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            default
        }

    fun setTextColor(view: TextView, color: String?, default: Int) = view.setTextColor(parseColor(color, default))

    /**
     * The default string is parsed without a guard, so it must be a readable colour or
     * Color.parseColor throws.
     */
    fun setTextColor(view: TextView, color: String?, default: String) = setTextColor(view, color, Color.parseColor(default))

    fun setIconTint(view: ImageView, color: String?, default: String) = view.setColorFilter(parseColor(color, Color.parseColor(default)))

    /** The shape, tinted with the colour (else the default), becomes the view's background. */
    fun applyTintedBackground(defaultShape: Drawable?, view: View, targetBackgroundColor: String?, defaultTargetBackgroundColor: Int) {
        // mutate() keeps the tint off other drawables that share the same state. A null shape
        // clears the background.
        view.background = defaultShape?.mutate()?.also { it.setTint(parseColor(targetBackgroundColor, defaultTargetBackgroundColor)) }
    }

    fun applyTintedBackground(shape: Drawable?, view: View, color: String?, default: String) =
        applyTintedBackground(shape, view, color, Color.parseColor(default))

    fun setBackgroundColor(view: View, color: String?, default: Int) = view.setBackgroundColor(parseColor(color, default))

    fun setBackgroundColor(view: View, color: String?, default: String) = setBackgroundColor(view, color, Color.parseColor(default))

    fun tintDrawable(drawable: Drawable?, color: Int) {
        // Mutated first, so the tint does not reach other users of the same resource.
        drawable?.mutate()?.setTint(color)
    }

    /** Where a tap came from: the page's source and the card's cache key. */
    fun buildClickSource(pageSource: String?, cacheKey: String): String = listOfNotNull(pageSource, cacheKey).joinToString("_")
}
