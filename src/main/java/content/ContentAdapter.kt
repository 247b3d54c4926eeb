/*
 * Binds a list that may hold any objects, filling rows only for ContentBaseModel entries: each
 * shows its name and a label chosen by type, and taps go to ContentAdapterCallback methods also
 * chosen by type. Videos with a URL get a download action whose label and tap target come from the
 * OfflineManager's state for that URI, read at bind time and again at tap time.
 */
package content

import android.content.Context
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.ui.common.offline.manager.OfflineManager
import co.jarvis.seth.R

/**
 * A course's content items (videos, documents, tests): each shows its name and kind, and a tap
 * opens it through the callback, which the screen that shows the list implements.
 */
class ContentAdapter(
    private val items: ArrayList<Any>,
    private val callback: ContentAdapterCallback,
    private val isPurchased: Boolean,
    private val isTutor: Boolean,
    private val courseId: Int
) : RecyclerView.Adapter<ContentAdapter.Holder>() {

    /**
     * Null until attachOfflineManager; while null every download row reads as not started and taps
     * request a download.
     */
    private var offlineManager: OfflineManager? = null

    interface ContentAdapterCallback {
        fun openContent(contentBaseModel: ContentBaseModel)
        fun openDocument(contentBaseModel: ContentBaseModel)
        fun openContentDetail(contentBaseModel: ContentBaseModel)
        fun onDownloadClick(contentBaseModel: ContentBaseModel, isDownloading: Boolean)
        fun onContentClicked(contentBaseModel: ContentBaseModel, isDownload: Boolean)
        fun downloadContent(context: Context, contentBaseModel: ContentBaseModel)
        fun onContentAdded(contentBaseModel: ContentBaseModel, translationYPosition: Int, scrollTo: String?)
        fun onDownloadRequested(contentBaseModel: ContentBaseModel, fromStorage: Boolean)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tv_row_title)
        val kind: TextView = view.findViewById(R.id.tv_row_value)
        val action: TextView = view.findViewById(R.id.tv_row_action)
    }

    /**
     * Nothing is notified here, so rows already bound keep their labels until rebound.
     */
    fun attachOfflineManager(manager: OfflineManager?) {
        offlineManager = manager
    }

    /**
     * Forwards to the callback passed in, not the adapter's own, as a click with isDownloading
     * false.
     */
    fun startDownload(context: Context, content: ContentBaseModel, callback: ContentAdapterCallback) =
        callback.onDownloadClick(content, false)

    fun openPdf(context: Context, content: ContentBaseModel, callback: ContentAdapterCallback) = callback.openDocument(content)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_overview_row, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Elements of other types return before any view is touched.
        val content = items[position] as? ContentBaseModel ?: return
        holder.name.text = content.name
        // Type 3 and any unknown type are both labelled as a test.
        holder.kind.setText(
            when (content.type) {
                TYPE_VIDEO -> R.string.content_video
                TYPE_DOCUMENT -> R.string.content_document
                else -> R.string.content_test
            }
        )
        holder.itemView.setOnClickListener {
            // Tests go to onDownloadRequested with fromStorage false; types outside 1 to 3 go to
            // openContentDetail.
            when (content.type) {
                TYPE_VIDEO -> callback.openContent(content)
                TYPE_DOCUMENT -> callback.openDocument(content)
                TYPE_TEST -> callback.onDownloadRequested(content, false)
                else -> callback.openContentDetail(content)
            }
        }
        bindDownload(holder, content)
    }

    // Downloads: a video that has an address offers its download, asks to cancel
    // it while it runs, and shows when it is kept.
    private fun bindDownload(holder: Holder, content: ContentBaseModel) {
        val uri = content.url?.let { Uri.parse(it) }
        // Shown only for a video with a URL; a non-video with a URL still gets its label and
        // listener below on the hidden view.
        holder.action.visibility = if (content.type == TYPE_VIDEO && uri != null) View.VISIBLE else View.GONE
        if (uri == null) return
        holder.action.setText(
            when {
                // Downloading is checked first, so a URI reported in both states reads as
                // downloading.
                offlineManager?.isDownloading(uri) == true -> R.string.content_downloading
                offlineManager?.isDownloaded(uri) == true -> R.string.content_downloaded
                else -> R.string.download
            }
        )
        holder.action.setOnClickListener {
            // State is re-read on each tap: while downloading, onContentClicked with isDownload
            // true; otherwise downloadContent with the tapped view's context.
            if (offlineManager?.isDownloading(uri) == true) callback.onContentClicked(content, true)
            else callback.downloadContent(it.context, content)
        }
    }

    override fun getItemCount() = items.size

    companion object {
        const val TYPE_VIDEO = 1
        const val TYPE_DOCUMENT = 2
        const val TYPE_TEST = 3
    }
}
