package analytics

import android.content.Context
import android.util.Log

/** Stand-in for the analytics service, which is not rebuilt: each event and its properties go to the log. */
object Analytics {
    const val TAG = "Analytics"

    fun track(event: String, params: Map<String, Any?>, context: Context) {
        Log.i(TAG, "$event $params")
    }

    /** The same call under the names the live player uses (`Analytics.instance.trackEvent`). */
    val instance get() = this

    fun trackEvent(event: String, params: Map<String, Any?>, context: Context) = track(event, params, context)
}
