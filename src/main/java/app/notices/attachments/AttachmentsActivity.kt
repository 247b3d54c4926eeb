/*
 * Builds one text row per attachment URL from the intent, named by the URL's last path segment. A
 * tap hands the URL and a target file under an attachments folder to FileDownloader, together with
 * a callback that holds this screen and the attachment.
 */
package app.notices.attachments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import co.classplus.app.data.model.notices.history.Attachment
import co.classplus.app.ui.base.BaseAppActivity
import co.jarvis.seth.R
import co.jarvis.seth.databinding.ActivityAttachmentsBinding
import sb.FileDownloader
import java.io.File

/** An announcement's attached files, by name: a tap downloads the file and opens it. */
class AttachmentsActivity : BaseAppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityAttachmentsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.attachments)
        // Without the extra the list is empty and no rows are added.
        intent.getStringArrayListExtra(PARAM_ATTACHMENT_URLS).orEmpty().map { Attachment(it) }.forEach { attachment ->
            val row = layoutInflater.inflate(R.layout.item_attachment, binding.attachmentList, false) as TextView
            row.text = Uri.parse(attachment.url).lastPathSegment
            row.setOnClickListener { download(attachment) }
            binding.attachmentList.addView(row)
        }
    }

    private fun download(attachment: Attachment) {
        // The folder is under external app storage, or under internal files when that is
        // unavailable.
        val folder = File(getExternalFilesDir(null) ?: filesDir, "attachments")
        // The file takes the same name the row shows, or "attachment" when the URL has no segment.
        // Two URLs ending in the same name map to the same file.
        val file = File(folder, Uri.parse(attachment.url).lastPathSegment ?: "attachment")
        FileDownloader.download(this, this, attachment.url.orEmpty(), file, AttachmentDownloadCallback(this, attachment))
    }

    fun asContext(): Context = this

    companion object {
        const val PARAM_ATTACHMENT_URLS = "PARAM_ATTACHMENT_URLS"

        /**
         * Attachments with a null URL are dropped from the extra.
         */
        fun createIntent(context: Context, attachments: List<Attachment>): Intent = Intent(context, AttachmentsActivity::class.java)
            .putStringArrayListExtra(PARAM_ATTACHMENT_URLS, ArrayList(attachments.mapNotNull { it.url }))
    }
}
