package co.classplus.app.data.model.wellenia.coursefeedback

import co.classplus.app.data.model.wellenia.CTAModel

/** The "rate this content" card; selectedValue is set once the person has answered. */
class CourseFeedbackModel(
    val title: String? = null,
    val viewAll: CTAModel? = null,
    val heading: String? = null,
    val subHeading: String? = null,
    val heading1: String? = null,
    val imageUrl: String? = null,
    val cta: CTAModel? = null,
    var selectedValue: Boolean = false
)
