package co.classplus.app.data.model.notices.history

/** An announcement of a batch, with its attached files. */
class NoticeHistory(
    val id: Int = -1,
    val description: String? = null,
    val createdAt: String? = null,
    val attachments: ArrayList<Attachment>? = null
)

/** An announcement as a list shows it. */
class NoticeHistoryItem(notice: NoticeHistory) {
    /**
     * These refer to the notice's own values, so attachments is the same list object as the
     * notice's.
     */
    val description = notice.description
    val createdAt = notice.createdAt
    val attachments = notice.attachments
}

/** A file attached to an announcement. */
class Attachment(val url: String? = null)
