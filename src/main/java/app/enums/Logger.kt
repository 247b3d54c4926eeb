package app.enums

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat

/** The app's log, and links opened outside the app. */
object Logger {
    private const val TAG = "Seth"

    @JvmStatic
    fun w(e: Exception) {
        Log.w(TAG, e)
    }

    fun logError(e: Exception) {
        Log.e(TAG, e.message, e)
    }

    @JvmStatic
    fun logException(e: Exception) = logError(e)

    /** A drawable of the app's, or null without a context. */
    @JvmStatic
    fun getDrawable(@DrawableRes resId: Int, context: Context?): Drawable? =
        context?.let { ContextCompat.getDrawable(it, resId) }

    fun openLink(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            logError(e)
        }
    }

    // Home feed cards: drawables by id and the other names of the log calls.

    fun getShapeDrawable(id: Int, context: Context): Drawable? = getDrawable(id, context)

    fun warn(e: Exception) = w(e)
}
