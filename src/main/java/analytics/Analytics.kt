package analytics

import android.content.Context
import android.util.Log

/** Stand-in for the analytics service, which is not rebuilt: each event and its properties go to the log. */
object Analytics {
    const val TAG = "Analytics"

    fun track(event: String, params: Map<String, Any?>, context: Context) {
        Log.i(TAG, "$event $params")
    }

    // The other names the course overview calls track by

    fun logEvent(event: String, params: Map<String, Any?>, context: Context) = track(event, params, context)

    fun sendEvent(event: String, params: Map<String, Any?>, context: Context) = track(event, params, context)

    fun trackEvent(event: String, params: Map<String, Any?>, context: Context) = track(event, params, context)
}
