package co.classplus.app.ui.common.offline.manager

import android.net.Uri
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.media3.exoplayer.RenderersFactory

/** Keeps the content downloaded for offline use, and syncs it for the signed-in user. */
class OfflineManager {

    fun sync(userId: Int) {
        Log.i("OfflineManager", "offline sync for user $userId")
    }

    private val downloads = HashSet<Uri>()

    /** Whether the content at the uri is kept for offline use. */
    fun isDownloaded(uri: Uri): Boolean = uri in downloads

    /** Starts keeping a content item for offline use. */
    fun startDownload(
        fragmentManager: FragmentManager, name: String?, uri: Uri, extension: String, renderersFactory: RenderersFactory,
        isSecured: Boolean, host: String?, id: String, courseId: Int, type: Int?
    ) {
        Log.i("OfflineManager", "download $id ($name) of course $courseId")
        downloads.add(uri)
    }
}
