/*
 * Queues a download through FileDownloadWorker, then watches its work state and reports the
 * outcome to the callback once.
 */
package sb

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import co.classplus.app.ui.common.videostore.batchdetail.FileDownloadWorker
import java.io.File

/** Downloads a file in the background (FileDownloadWorker) and tells the callback how it ended, while the owner is active. */
object FileDownloader {
    fun download(context: Context, owner: LifecycleOwner, url: String, destination: File, callback: DownloadCallback) {
        // The destination needs a parent folder, or this throws.
        val (workId, file) = FileDownloadWorker.createDownloadWork(context, url, destination.name, destination.parent!!)
        val workInfo = WorkManager.getInstance(context).getWorkInfoByIdLiveData(workId)
        workInfo.observe(owner, object : Observer<WorkInfo?> {
            override fun onChanged(value: WorkInfo?) {
                val state = value?.state ?: return
                // Enqueued and running states are skipped. The observer removes itself at the
                // first finished state, so the callback fires once; a failure passes the state's
                // name, such as FAILED or CANCELLED.
                if (!state.isFinished) return
                workInfo.removeObserver(this)
                if (state == WorkInfo.State.SUCCEEDED) callback.onDownloadSuccess(file.path)
                else callback.onDownloadFailed(state.name)
            }
        })
    }
}
