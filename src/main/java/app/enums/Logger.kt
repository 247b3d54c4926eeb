package app.enums

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.Toast

/** The app's log, and links opened outside the app. */
object Logger {
    private const val TAG = "Seth"

    fun w(e: Exception) {
        Log.w(TAG, e)
    }

    fun logError(e: Throwable?) {
        Log.e(TAG, e?.message, e)
    }

    fun showToast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }

    fun openLink(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            logError(e)
        }
    }
}
