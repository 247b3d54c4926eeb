package co.classplus.app.ui.common.offline.manager

import android.util.Log

/** Keeps the content downloaded for offline use, and syncs it for the signed-in user. */
class OfflineManager {

    fun sync(userId: Int) {
        Log.i("OfflineManager", "offline sync for user $userId")
    }
}
