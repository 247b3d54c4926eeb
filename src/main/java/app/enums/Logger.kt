package app.enums

import android.util.Log

/** The app's log. */
object Logger {
    private const val TAG = "Seth"

    fun w(e: Exception) {
        Log.w(TAG, e)
    }
}
