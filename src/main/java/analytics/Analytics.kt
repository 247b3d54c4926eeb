package analytics

import android.content.Context
import android.util.Log
import co.classplus.app.data.model.common.deeplink.DeeplinkModel
import co.classplus.app.data.model.wellenia.CTAModel

/** Stand-in for the analytics service, which is not rebuilt: each event and its properties go to the log. */
object Analytics {
    const val TAG = "Analytics"

    fun track(event: String, params: Map<String, Any?>, context: Context) {
        Log.i(TAG, "$event $params")
    }

    // Home feed card taps: one event under the names the card adapters call it by (the two Int
    // arguments come in both orders, as each caller names them).

    fun trackCardClick(
        context: Context, position: Int, cardType: Int, event: String, cta: CTAModel?, deeplink: DeeplinkModel?,
        text: String?, title: String?, source: String?, props: HashMap<String, Any>
    ) {
        val params = HashMap<String, Any?>(props)
        params["position"] = position
        params["card_type"] = cardType
        params["cta_text"] = cta?.text
        params["screen"] = deeplink?.screen
        params["text"] = text
        params["title"] = title
        params["source"] = source
        track(event, params.filterValues { it != null }, context)
    }

    fun logCardClick(
        context: Context, position: Int, cardType: Int, event: String, cta: CTAModel?, deeplink: DeeplinkModel?,
        text: String?, title: String?, source: String?, props: HashMap<String, Any>
    ) = trackCardClick(context, position, cardType, event, cta, deeplink, text, title, source, props)

    fun trackEvent(
        context: Context, position: Int, cardType: Int, event: String, cta: CTAModel?, deeplink: DeeplinkModel?,
        text: String?, title: String?, source: String?, props: HashMap<String, Any>
    ) = trackCardClick(context, position, cardType, event, cta, deeplink, text, title, source, props)

    fun track(
        context: Context, cardId: Int, position: Int, event: String, cta: CTAModel?, deeplink: DeeplinkModel?,
        text: String?, title: String?, cacheKey: String?, props: HashMap<String, Any>
    ) = trackCardClick(context, position, cardId, event, cta, deeplink, text, title, cacheKey, props)

    fun trackCardEvent(
        context: Context, position: Int, cardType: Int, eventName: String, eventCategory: String?, cta: DeeplinkModel?,
        cardPosition: String?, sectionTitle: String?, source: String?, params: HashMap<String, Any>
    ) = trackCardClick(context, position, cardType, eventName, null, cta, cardPosition, sectionTitle, source, params)

    fun trackCardEvent(
        context: Context, cardId: Int, position: Int, cardTypeString: String, cta: CTAModel?, deepLink: DeeplinkModel?,
        text: String?, title: String?, cacheKey: String?, properties: HashMap<String, Any>
    ) = trackCardClick(context, position, cardId, cardTypeString, cta, deepLink, text, title, cacheKey, properties)
    // The other names the course overview calls track by

    fun logEvent(event: String, params: Map<String, Any?>, context: Context) = track(event, params, context)

    fun sendEvent(event: String, params: Map<String, Any?>, context: Context) = track(event, params, context)
    /** The same call under the names the live player uses (`Analytics.instance.trackEvent`). */
    val instance get() = this

    fun trackEvent(event: String, params: Map<String, Any?>, context: Context) = track(event, params, context)
}
