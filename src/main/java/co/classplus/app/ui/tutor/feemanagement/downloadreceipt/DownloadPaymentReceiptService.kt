package co.classplus.app.ui.tutor.feemanagement.downloadreceipt

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

/** Downloads a payment receipt (plainest form: notes the url it was asked for and stops). */
class DownloadPaymentReceiptService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i("Receipt", "download ${intent?.getBundleExtra("param_bundle")?.getString("param_download_url")}")
        stopSelf(startId)
        return START_NOT_STICKY
    }
}
