package co.classplus.app.data.model.wellenia.PaymentCarousel

import co.classplus.app.data.model.common.deeplink.DeeplinkModel
import co.classplus.app.data.model.wellenia.CTAModel

/** The payments card: the payments it lists, its button and its "view all". */
class PaymentCarouselCardModel(
    val title: String? = null,
    val viewAll: CTAModel? = null,
    val cta: CTAModel? = null,
    val items: ArrayList<PaymentItem>? = null
) {
    /** One payment: what it is for, its amount and due date, and where a tap leads. */
    class PaymentItem(val heading: String? = null, val amount: String? = null, val dueDate: String? = null, val deeplink: DeeplinkModel? = null)
}
