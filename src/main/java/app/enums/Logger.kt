package app.enums

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.graphics.drawable.Drawable
import android.util.Log
import androidx.core.content.ContextCompat

/** The app's log, and links opened outside the app. */
object Logger {
    private const val TAG = "Seth"

    fun w(e: Exception) {
        Log.w(TAG, e)
    }

    fun logError(e: Exception) {
        Log.e(TAG, e.message, e)
    }

    fun openLink(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            logError(e)
        }
    }

    // Home feed cards: drawables by id and the other names of the log calls.

    fun getDrawable(id: Int, context: Context): Drawable? = ContextCompat.getDrawable(context, id)

    fun getShapeDrawable(id: Int, context: Context): Drawable? = getDrawable(id, context)

    fun logException(e: Exception) = logError(e)

    fun warn(e: Exception) = w(e)
}
