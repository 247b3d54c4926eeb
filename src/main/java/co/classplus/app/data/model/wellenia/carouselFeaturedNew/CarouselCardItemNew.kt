package co.classplus.app.data.model.wellenia.carouselFeaturedNew

import co.classplus.app.data.model.common.deeplink.DeeplinkModel
import co.classplus.app.data.model.wellenia.EmblemModel

/** A featured course in the featured-courses carousel. */
class CarouselCardItemNew(
    val heading: String? = null,
    val imgUrl: String? = null,
    val iconUrl: String? = null,
    val headingIconUrl: String? = null,
    val tag: Tag? = null,
    val emblem1: EmblemModel? = null,
    val emblem2: EmblemModel? = null,
    val emblem3: EmblemModel? = null,
    val deeplink: DeeplinkModel? = null,
    val headingIconDeeplink: DeeplinkModel? = null
) {
    /** The ribbon on the card's left edge. */
    class Tag(val heading: String? = null, val bgTriangleColor: String? = null, val color: String? = null, val bgColor: String? = null)
}
