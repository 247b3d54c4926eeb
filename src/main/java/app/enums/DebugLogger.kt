package app.enums

import android.util.Log

/** Debug and warning lines of the app's log, under the caller's tag. */
object DebugLogger {
    /**
     * Lets Java callers write DebugLogger.debug(...) without going through INSTANCE.
     */
    @JvmStatic
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    @JvmStatic
    fun warn(tag: String, message: String) {
        Log.w(tag, message)
    }
}

