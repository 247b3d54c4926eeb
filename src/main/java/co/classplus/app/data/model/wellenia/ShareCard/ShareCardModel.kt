package co.classplus.app.data.model.wellenia.ShareCard

import co.classplus.app.data.model.wellenia.CTAModel
import co.classplus.app.data.model.wellenia.EmblemModel

/** The share card, with its optional "change" row (emblem1). */
class ShareCardModel(
    val title: String? = null,
    val viewAll: CTAModel? = null,
    val heading: String? = null,
    val subHeading: String? = null,
    val imageUrl: String? = null,
    val emblem1: EmblemModel? = null
)
