package callbacks

import co.classplus.app.data.model.common.deeplink.DeeplinkModel

/** What the home feed's card adapters tell their host about a tap. */
interface AdapterCallback {
    fun onCardClicked(source: String?, cardType: String)

    /**
     * By default this is the same as onCardClicked; here the source is never null.
     */
    fun onCardItemClicked(source: String, cardType: String) = onCardClicked(source, cardType)

    fun onPaymentCheckoutClick(courseDeeplink: DeeplinkModel?, checkoutDeeplink: DeeplinkModel?)
}
