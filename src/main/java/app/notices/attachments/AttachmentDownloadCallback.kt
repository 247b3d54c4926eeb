/*
 * Handles the result of downloading one attachment for an AttachmentsActivity. Success opens the
 * saved file through FileUtils.openFile; failure shows a toast and falls back to the PDF viewer.
 */
package app.notices.attachments

import android.content.Intent
import android.widget.Toast
import co.classplus.app.data.model.notices.history.Attachment
import co.classplus.app.ui.common.pdfview.PdfViewerActivity
import co.jarvis.seth.R
import app.enums.FileUtils
import java.io.File
import sb.DownloadCallback

class AttachmentDownloadCallback constructor(
    private val activity: AttachmentsActivity, private val attachment: Attachment
) : DownloadCallback {
    override fun onDownloadFailed(errorMessage: String) {
        Toast.makeText(
            activity.asContext(), R.string.downloading_failed_try_again, Toast.LENGTH_SHORT
        ).show()
        val intent = Intent(
            activity.asContext(), PdfViewerActivity::class.java
        ).apply {
            // On failure the viewer gets the attachment's remote url under PARAM_DOC_URL, and
            // errorMessage is never shown to the user.
            putExtra("PARAM_DOC_URL", attachment.url)
        }
        activity.asContext().startActivity(intent)
    }

    override fun onDownloadSuccess(downloadFilePath: String) {
        FileUtils.openFile(activity.asContext(), File(downloadFilePath))
    }
}
