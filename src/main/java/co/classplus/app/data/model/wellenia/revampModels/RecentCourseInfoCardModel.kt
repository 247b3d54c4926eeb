package co.classplus.app.data.model.wellenia.revampModels

/** The course behind a buy-now card, as its checkout deeplink carries it (JSON in paramFour). */
class RecentCourseInfoCardModel(
    val courseList: List<Any>? = null,
    val courseName: String? = null,
    val currentAmount: Number? = null,
    val isCouponApplied: Int? = null,
    val couponCode: String? = null,
    val installmentId: Int? = null
)
