package co.classplus.app.data.model.chatV2.events

// Events of a content download, as the app's socket event bus carries them.

class DownloadSocketEvent(val id: Any? = null)

/**
 * id is Any?, so either event carries whatever id its sender has.
 */
class DownloadUpdateSocketEvent(val id: Any? = null, val isDeleted: Boolean = false)
