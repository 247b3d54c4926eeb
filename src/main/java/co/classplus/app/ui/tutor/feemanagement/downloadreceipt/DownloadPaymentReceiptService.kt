/*
 * Reads the url from the nested bundle and copies it, on a new thread, into a file in the app's
 * external downloads folder. When done, it stops itself for this start id.
 */
package co.classplus.app.ui.tutor.feemanagement.downloadreceipt

import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.IBinder
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.URL

/** Downloads a payment receipt ("param_bundle" holding "param_download_url") into the app's downloads folder. */
class DownloadPaymentReceiptService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val url = intent?.getBundleExtra("param_bundle")?.getString("param_download_url")
        if (url == null) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // The copy runs off the main thread, where onStartCommand is called.
        Thread {
            try {
                // The file is named by the url's last path segment, or "receipt", so a second
                // download with the same name overwrites the first.
                val file = File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), Uri.parse(url).lastPathSegment ?: "receipt")
                URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            } catch (e: IOException) {
                Log.w("DownloadReceipt", e)
            }
            stopSelf(startId)
        }.start()
        return START_NOT_STICKY
    }
}
