package co.classplus.app.data.model.freeresources

/** A folder of content: its name, its tag count and who made it. */
class FolderModel(
    val id: Int = -1,
    val name: String = "",
    val tags: Long = 0,
    val createdByName: String? = null
)

/**
 * Not a BaseResponseModel, so Gson drops any status or message sent with it.
 */
class FolderListResponse(val data: ArrayList<FolderModel> = ArrayList())
