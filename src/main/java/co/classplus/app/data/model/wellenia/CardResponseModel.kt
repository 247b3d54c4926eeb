package co.classplus.app.data.model.wellenia

import co.classplus.app.data.model.common.deeplink.DeeplinkModel

/** One card of a home-feed carousel or pager, as the server sends it. */
class CardResponseModel(
    val heading: String? = null,
    val subHeading: String? = null,
    val imageUrl: String? = null,
    val text: String? = null,
    val title: String? = null,
    val deeplink: DeeplinkModel? = null,
    val cta: CTAModel? = null,
    val cta2: CTAModel? = null,
    val emblem: EmblemModel? = null,
    val emblem1: EmblemModel? = null,
    val emblem2: EmblemModel? = null,
    val emblem3: EmblemModel? = null,
    val emblem4: EmblemModel? = null,
    val emblem5: EmblemModel? = null,
    val emblem6: EmblemModel? = null,
    val emblemBgColor: String? = null,
    val tagsArray: ArrayList<TagModel>? = null,
    val footer: FooterModel? = null,
    val footer1: co.classplus.app.data.model.videostore.course.Label? = null,
    val threeDotMenu: List<Any>? = null,
    val statusType: String? = null,
    val statusText: String? = null,
    val startDate: String? = null,
    val endDate: String? = null,
    val startTime: String? = null,
    val endTime: String? = null
)

/** A label on a card: its text and colours, an icon, a value, a struck-through flag and where a tap leads. */
class EmblemModel(
    val text: String? = null,
    val color: String? = null,
    val bgColor: String? = null,
    val icon: String? = null,
    val value: String? = null,
    val isTextStrike: Int? = null,
    val deeplink: DeeplinkModel? = null
)

/** A tag chip under a course card. */
class TagModel(val text: String? = null, val color: String? = null, val bgColor: String? = null)

/** The footer row of an event card. */
class FooterModel(val heading: String? = null, val icon: String? = null, val deeplink: DeeplinkModel? = null)

/** A live session in the live-session pager. */
class LiveClassResponse(
    val heading: String? = null,
    val imageUrl: String? = null,
    val emblem1: co.classplus.app.data.model.videostore.course.Label? = null,
    val emblem2: co.classplus.app.data.model.videostore.course.Label? = null,
    val emblem3: co.classplus.app.data.model.videostore.course.Label? = null,
    val emblem4: co.classplus.app.data.model.videostore.course.Label? = null,
    val deeplink: DeeplinkModel? = null
)
