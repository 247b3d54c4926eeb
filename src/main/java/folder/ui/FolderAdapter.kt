/*
 * Keeps its own copy of the folders and the current search query, and passes both, with
 * showMoreButton, to FolderViewHolder on each bind; the nullable listener goes to each holder when
 * it is created. setFolders and setQuery each redraw every row.
 */
package folder.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.freeresources.FolderModel
import co.jarvis.seth.databinding.FolderItemBinding

/** The folders, each row with the search query in bold and, when allowed, its more button. */
class FolderAdapter(
    private val listener: FolderActionListener?,
    private val showMoreButton: Boolean
) : RecyclerView.Adapter<FolderViewHolder>() {

    interface FolderActionListener {
        fun isOptionsVisible(): Boolean
        fun onItemClick(folderModel: FolderModel)
        fun onEditClick(folderModel: FolderModel)
        fun onDeleteClick(folderModel: FolderModel)
    }

    private val folders = ArrayList<FolderModel>()
    private var query: String? = null

    /**
     * Copies the list, so later changes to the caller's list don't show until setFolders runs
     * again.
     */
    fun setFolders(list: List<FolderModel>) {
        folders.clear()
        folders.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * A new query can change how any row shows, so all rows are redrawn.
     */
    fun setQuery(query: String?) {
        this.query = query
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        FolderViewHolder(FolderItemBinding.inflate(LayoutInflater.from(parent.context), parent, false), listener)

    override fun onBindViewHolder(holder: FolderViewHolder, position: Int) = holder.bind(folders[position], query, showMoreButton)

    override fun getItemCount() = folders.size
}
