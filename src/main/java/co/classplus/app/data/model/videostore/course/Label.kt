package co.classplus.app.data.model.videostore.course

/** A label: text or a date range from two epochs (milliseconds), its colours and icon. */
class Label(
    val text: String? = null,
    val txt: String? = null,
    val color: String? = null,
    val bgColor: String? = null,
    val iconUrl: String? = null,
    val epoch1: Long? = null,
    val epoch2: Long? = null
)
