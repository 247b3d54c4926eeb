package app.enums

import co.classplus.app.ui.common.offline.manager.OfflineManager
import content.ContentItem
import content.ContentListResponse
import data.ApiService

/** The content items kept for offline use, as the server last listed them. */
object OfflineContentManager {
    interface Callback {
        fun onContentItemsReceived(contentItemList: List<ContentItem>)
    }

    /**
     * Readable anywhere but replaced only by loadOffline.
     */
    var contentItems: List<ContentItem> = emptyList()
        private set

    /** Keeps the listed items; with sync, the offline manager syncs the signed-in user's downloads first. */
    fun loadOffline(dataManager: ApiService, offlineManager: OfflineManager?, response: ContentListResponse, sync: Boolean, callback: Callback) {
        // The sync runs before the items are replaced. A null offline manager skips it.
        if (sync) offlineManager?.sync(dataManager.userId)
        // The new list replaces the old one wholesale, with no merging, and the callback gets this
        // same list.
        contentItems = response.data
        callback.onContentItemsReceived(contentItems)
    }
}
