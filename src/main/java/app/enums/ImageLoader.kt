package app.enums

import android.content.res.Resources
import android.util.TypedValue

/** Loads images into views; also converts sizes for them. */
object ImageLoader {

    fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, Resources.getSystem().displayMetrics).toInt()
}
