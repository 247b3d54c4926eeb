package co.classplus.app.ui.common.offline.manager

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.fragment.app.FragmentManager
import androidx.media3.exoplayer.RenderersFactory
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.chatV2.events.DownloadSocketEvent
import co.classplus.app.data.model.chatV2.events.DownloadUpdateSocketEvent
import java.io.File
import java.io.IOException
import java.net.URL

/** Keeps the content downloaded for offline use, and syncs it for the signed-in user. */
class OfflineManager {

    /**
     * Only logs the user id; nothing is fetched or stored.
     */
    fun sync(userId: Int) {
        Log.i("OfflineManager", "offline sync for user $userId")
    }

    /**
     * Held in memory by this instance only; nothing here writes it to disk.
     */
    private val downloads = HashSet<Uri>()

    /** Whether the content at the uri is kept for offline use. */
    fun isDownloaded(uri: Uri): Boolean = uri in downloads

    // Content downloads of the course overview: the file at the uri is stored in
    // the app's "offline" folder under the content's id; the app's socket events tell the screens
    // when a download starts and when it ends.

    private val running = HashMap<Uri, Thread>()

    /** Whether the content at the uri is being downloaded. */
    fun isDownloading(uri: Uri): Boolean = uri in running

    /** The file that keeps a content item for offline use. */
    fun offlineFile(id: String, extension: String) =
        File(File(ClassplusApplication.appContext.filesDir, "offline").apply { mkdirs() }, id + extension)

    /** Starts keeping a content item for offline use. */
    fun startDownload(
        fragmentManager: FragmentManager, name: String?, uri: Uri, extension: String, renderersFactory: RenderersFactory,
        isSecured: Boolean, host: String?, id: String, courseId: Int, type: Int?
    ) {
        // Only an in-flight uri is refused. A uri that already finished may be started again,
        // because running holds only in-flight ones.
        if (uri in running) return
        val events = (ClassplusApplication.appContext as ClassplusApplication).getSocketEvents()
        val file = offlineFile(id, extension)
        val main = Handler(Looper.getMainLooper())
        // The copy runs off the main thread. running and downloads are changed on the main thread
        // via main.post, so startDownload and cancelDownload must also be called on the main
        // thread.
        val download = Thread {
            val stored = try {
                URL(uri.toString()).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
                true
            } catch (e: IOException) {
                Log.w("OfflineManager", "download $id of course $courseId failed", e)
                false
            }
            // Captured so the main-thread step can tell whether this thread is still the one
            // registered for the uri, not cancelled or replaced.
            val self = Thread.currentThread()
            main.post {
                // A cancelled download (no longer the running one) leaves nothing behind
                if (running[uri] === self) {
                    running.remove(uri)
                    if (stored) downloads.add(uri)
                }
                // A failed or cancelled download leaves no file unless an earlier download of the
                // uri completed.
                if (uri !in downloads) file.delete()
                // The update event is sent on every outcome: stored, failed or cancelled.
                events.send(DownloadUpdateSocketEvent(id))
            }
        }
        // Registered before start, so the thread's completion finds its own entry unless it was
        // cancelled meanwhile.
        running[uri] = download
        events.send(DownloadSocketEvent(id))
        download.start()
    }

    /** Stops a running download of the content at the uri. */
    fun cancelDownload(uri: Uri) {
        // Removing the entry is what marks it cancelled: completion then records nothing and
        // deletes the file.
        running.remove(uri)?.interrupt()
    }
}
