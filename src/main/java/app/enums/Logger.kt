/*
 * Writes to the Android log under one fixed tag and starts outside activities for links, the
 * dialler and the clipboard. openUrl drops a null or empty address before openLink, and openLink
 * logs through logError, without throwing, when nothing can open the link.
 */
package app.enums

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Log
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import android.widget.Toast

/** The app's log, and links opened outside the app. */
object Logger {
    private const val TAG = "Seth"

    @JvmStatic
    fun warn(e: Exception) {
        Log.w(TAG, e)
    }

    @JvmStatic
    fun logError(e: Throwable?) {
        // The throwable goes in as the third argument, so its stack trace is logged along with its
        // message.
        Log.e(TAG, e?.message, e)
    }

    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    /** A drawable of the app's, or null without a context. */
    @JvmStatic
    fun getDrawable(@DrawableRes resId: Int, context: Context?): Drawable? =
        context?.let { ContextCompat.getDrawable(it, resId) }

    fun openLink(context: Context, url: String) {
        // startActivity throws ActivityNotFoundException when no installed app handles ACTION_VIEW
        // for the address. The exception is logged and nothing opens.
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            logError(e)
        }
    }

    fun openUrl(context: Context, url: String?) {
        if (!url.isNullOrEmpty()) openLink(context, url)
    }

    /** Opens the dialler with the number. */
    fun callNumber(context: Context, number: String?) {
        // ACTION_DIAL only fills in the number in the dialler and places no call itself. A null or
        // empty number starts nothing.
        if (!number.isNullOrEmpty()) context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    }

    fun copyText(context: Context, text: String?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
        // The clip's label is TAG, the same string the log uses.
        clipboard.setPrimaryClip(android.content.ClipData.newPlainText(TAG, text))
    }
}
