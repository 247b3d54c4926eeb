package content

/** A content item (video, document or test) of a folder; isNew 1 until the user opens it. */
class ContentItem(
    val id: Int = -1,
    val name: String? = null,
    val folderId: Int? = null,
    var isNew: Int? = null
)

/**
 * Built with no arguments, data is a fresh empty list.
 */
class ContentListResponse(val data: ArrayList<ContentItem> = ArrayList())

/** A search of one folder (token): its matches, and the folder to search next, if any. */
class SearchContentResponse(
    val data: ArrayList<ContentItem> = ArrayList(),
    val token: String? = null,
    val nextToken: String? = null
)
