package co.classplus.app.data.model.base

/** The signed-in user as the server answers it; a tutor's record also says whether they are a sub-admin. */
open class UserBaseModel(
    val id: Int = -1,
    val name: String = "",
    val mobile: String = "",
    val email: String? = null,
    val imageUrl: String? = null,
    val bio: String? = null,
    val isSubAdmin: Int? = null
)
