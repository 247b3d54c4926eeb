package co.classplus.app.ui.common.videostore.batchdetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.enums.Constants
import app.enums.OfflineContentManager
import app.presenter.ContentPresenter
import app.presenter.ContentView
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.freeresources.FolderModel
import co.classplus.app.ui.base.BaseAppActivity
import co.jarvis.seth.R
import co.jarvis.seth.databinding.ActivityContentBinding
import co.jarvis.seth.databinding.ItemContentBinding
import content.ContentItem
import folder.ui.FolderAdapter
import javax.inject.Inject

/**
 * The content screen (deeplink CONTENT_LIST, and the course's "view content"): the org's folders and a
 * list of content items, all of them or an opened folder's (PARAM_FOLDER_ID, -1 for none). A tutor edits
 * and deletes folders and deletes items; opening an item marks it seen; the search looks for a file
 * name from the opened folder on; Offline lists the content kept for offline use. Opened for one item's
 * details (PARAM_IS_DETAIL_VIEW), it shows what it was opened with. Opened for a course (PARAM_COURSE_ID),
 * it lists that course's content under its name, only the free items with PARAM_IS_FREE_CONTENT 1.
 */
class ContentActivity : BaseAppActivity(), ContentView, FolderAdapter.FolderActionListener {

    @Inject
    lateinit var presenter: ContentPresenter<ContentView>
    private lateinit var binding: ActivityContentBinding
    private lateinit var folderAdapter: FolderAdapter
    private val contentAdapter = ContentAdapter()
    private var isTutor = false
    private var folderName: String? = null
    private var searchToken: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityContentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.course_content)
        // The detail view returns before injection and attachView. onDestroy checks folderAdapter
        // to skip detachView on this path.
        if (intent.getBooleanExtra("PARAM_IS_DETAIL_VIEW", false)) {
            title = intent.getStringExtra("PARAM_TITLE")
            // extras cannot be null here, since the boolean extra read true. Each extra becomes a
            // sorted line, such as "PARAM_TITLE: …".
            binding.detailText.text = intent.extras!!.keySet().sorted().joinToString("\n") { "$it: ${intent.extras!!.get(it)}" }
            binding.contentControls.visibility = View.GONE
            return
        }
        val app = application as ClassplusApplication
        // Must come before the presenter's first use below.
        app.appComponent.inject(this)
        isTutor = app.apiService.userType == Constants.UserRole.TUTOR.value
        folderAdapter = FolderAdapter(this, isTutor)
        binding.folderList.layoutManager = LinearLayoutManager(this)
        binding.folderList.adapter = folderAdapter
        binding.contentList.layoutManager = LinearLayoutManager(this)
        binding.contentList.adapter = contentAdapter
        binding.searchButton.setOnClickListener {
            val fileName = binding.searchField.text.toString()
            // Empty text clears the folder filter (null) but still searches with an empty name.
            folderAdapter.setQuery(fileName.ifEmpty { null })
            presenter.searchWithRetry(fileName, searchToken, 0)
        }
        binding.offlineButton.setOnClickListener { presenter.loadOfflineContent(app.offlineManager, true) }
        // Attached before any load, so the results below have a view to reach.
        presenter.attachView(this)
        val courseId = intent.getIntExtra("PARAM_COURSE_ID", -1)
        // Course mode returns before the folder list loads. PARAM_IS_FREE_CONTENT defaults to 0.
        if (courseId >= 0) {
            title = intent.getCharSequenceExtra("PARAM_COURSE_NAME")
            return presenter.loadCourseContent(courseId, intent.getIntExtra("PARAM_IS_FREE_CONTENT", 0))
        }
        presenter.loadAllItems()
        val folderId = intent.getIntExtra("PARAM_FOLDER_ID", -1)
        // The folder's id doubles as its token; -1 loads the whole list.
        if (folderId >= 0) presenter.loadContentByFolder(folderId, folderId.toString()) else presenter.loadContentList(null)
    }

    override fun onDestroy() {
        // folderAdapter is set only on the path that attaches the view.
        if (::folderAdapter.isInitialized) presenter.detachView()
        super.onDestroy()
    }

    override fun showContentList(list: ArrayList<ContentItem>) = contentAdapter.setItems(list)

    override fun showAllItems(list: ArrayList<FolderModel>) = folderAdapter.setFolders(list)

    /**
     * Shows OfflineContentManager's list rather than one passed in by the presenter.
     */
    override fun refreshContent() = contentAdapter.setItems(OfflineContentManager.contentItems)

    /** A folder's items; the folder (token) is where the next search starts. */
    override fun showContentByFolder(list: ArrayList<ContentItem>, token: String?) {
        searchToken = token
        contentAdapter.setItems(list)
    }

    override fun isOptionsVisible() = isTutor

    override fun onItemClick(folderModel: FolderModel) {
        // Remembered so item deletes reload this folder.
        folderName = folderModel.name
        presenter.loadContentByFolder(folderModel.id, folderModel.id.toString())
    }

    /** Editing a folder is managing its items, which its opened list offers. */
    override fun onEditClick(folderModel: FolderModel) = onItemClick(folderModel)

    override fun onDeleteClick(folderModel: FolderModel) = presenter.removeAndReload(folderModel.id)

    /** The content items: each name, "New" until opened, and a tutor's delete action. */
    private inner class ContentAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val items = ArrayList<ContentItem>()

        fun setItems(list: List<ContentItem>) {
            items.clear()
            items.addAll(list)
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            ItemContentBinding.inflate(LayoutInflater.from(parent.context), parent, false).root) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]
            val row = ItemContentBinding.bind(holder.itemView)
            row.contentName.text = item.name
            row.newLabel.visibility = if (item.isNew == Constants.YesNoInvalid.YES.value) View.VISIBLE else View.GONE
            row.deleteButton.visibility = if (isTutor) View.VISIBLE else View.GONE
            // folderName stays null until a folder is tapped here, including when the screen
            // opened on PARAM_FOLDER_ID.
            row.deleteButton.setOnClickListener { presenter.deleteAndReload(item.id.toString(), folderName) }
            row.root.setOnClickListener {
                // The row is marked seen locally without waiting for the server, so the "New"
                // label hides at once.
                presenter.updateContentStatus(item)
                item.isNew = Constants.YesNoInvalid.NO.value
                // Uses the holder's current position, since rows may have moved after binding.
                notifyItemChanged(holder.bindingAdapterPosition)
            }
        }

        override fun getItemCount() = items.size
    }
}
