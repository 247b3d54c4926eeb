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

    // Home feed card taps, as one event: track takes the card's id before its position, and
    // trackCardEvent a deeplink without its CTA (the category is not sent).

    fun trackCardClick(
        context: Context, position: Int, cardType: Int, event: String, cta: CTAModel?, deeplink: DeeplinkModel?,
        text: String?, title: String?, source: String?, props: HashMap<String, Any>
    ) {
        // The caller's map is copied, not changed. A key of props named like those below is
        // overwritten.
        val params = HashMap<String, Any?>(props)
        params["position"] = position
        params["card_type"] = cardType
        params["cta_text"] = cta?.text
        params["screen"] = deeplink?.screen
        params["text"] = text
        params["title"] = title
        params["source"] = source
        // Null values are dropped, so e.g. a card without a CTA logs no cta_text.
        track(event, params.filterValues { it != null }, context)
    }

    /**
     * cardId is logged as card_type and cacheKey as source.
     */
    fun track(
        context: Context, cardId: Int, position: Int, event: String, cta: CTAModel?, deeplink: DeeplinkModel?,
        text: String?, title: String?, cacheKey: String?, props: HashMap<String, Any>
    ) = trackCardClick(context, position, cardId, event, cta, deeplink, text, title, cacheKey, props)

    /**
     * cardPosition is logged as text and sectionTitle as title.
     */
    fun trackCardEvent(
        context: Context, position: Int, cardType: Int, eventName: String, eventCategory: String?, cta: DeeplinkModel?,
        cardPosition: String?, sectionTitle: String?, source: String?, params: HashMap<String, Any>
    ) = trackCardClick(context, position, cardType, eventName, null, cta, cardPosition, sectionTitle, source, params)
}
