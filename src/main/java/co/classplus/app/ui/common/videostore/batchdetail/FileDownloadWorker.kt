/*
 * Runs one file download as WorkManager work. The companion enqueues it with the url and
 * destination path as input data. doWork streams the response into a sibling .part file and
 * renames it over the destination only when the stream ended normally. A stop request, a non-2xx
 * reply or an I/O error each ends in failure, with the partial file deleted.
 */
package co.classplus.app.ui.common.videostore.batchdetail

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/**
 * Downloads a URL to a file in the background (WorkManager). The bytes go to a ".part" file first,
 * so the destination exists only when whole.
 */
class FileDownloadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // A missing url or destination returns failure at once, so the work is not retried.
        val url = inputData.getString(KEY_URL) ?: return Result.failure()
        val destination = File(inputData.getString(KEY_DESTINATION) ?: return Result.failure())
        val partial = File(destination.path + ".part")
        return try {
            destination.parentFile?.mkdirs()
            // Both the download and the rename must succeed; if renameTo returns false, the work
            // fails as well.
            if (download(url, partial) && partial.renameTo(destination)) Result.success() else Result.failure()
        } catch (e: IOException) {
            Result.failure()
        } finally {
            // This also runs after a successful rename, when the .part file is already gone and
            // delete simply returns false.
            partial.delete()
        }
    }

    private fun download(url: String, into: File): Boolean {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = TIMEOUT_MS
        connection.readTimeout = TIMEOUT_MS
        try {
            // Only 2xx codes count; a 404, for example, returns false before any bytes are
            // written.
            if (connection.responseCode !in 200..299) return false
            connection.inputStream.use { input ->
                into.outputStream().use { output ->
                    val buffer = ByteArray(8192)
                    // isStopped is checked before each 8 KB read, so a cancel or a replacing
                    // request ends the copy after the current read, and the method then returns
                    // false.
                    while (!isStopped) {
                        val count = input.read(buffer)
                        // read returns -1 at end of stream, which is the only path that reports a
                        // complete download.
                        if (count < 0) return true
                        output.write(buffer, 0, count)
                    }
                }
            }
            return false
        } finally {
            connection.disconnect()
        }
    }

    companion object {
        const val KEY_URL = "url"
        const val KEY_DESTINATION = "destination"
        private const val TIMEOUT_MS = 30_000

        /** Enqueues the download of url to destinationPath/fileName (replacing one of that file); answers the work id and the file. */
        fun createDownloadWork(context: Context, url: String, fileName: String, destinationPath: String): Pair<UUID, File> {
            val destination = File(destinationPath, fileName)
            val request = OneTimeWorkRequest.Builder(FileDownloadWorker::class.java)
                .setInputData(Data.Builder().putString(KEY_URL, url).putString(KEY_DESTINATION, destination.path).build())
                .build()
            // The destination path is the unique work name, so enqueueing the same file again
            // replaces the earlier request.
            WorkManager.getInstance(context).enqueueUniqueWork(destination.path, ExistingWorkPolicy.REPLACE, request)
            return Pair(request.id, destination)
        }
    }
}
