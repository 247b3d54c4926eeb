package app.presenter

import co.classplus.app.ui.base.BaseView
import co.classplus.app.data.model.freeresources.FolderModel
import content.ContentItem

/** The content screen: the folders, a list of content items, and the offline content once loaded. */
interface ContentView : BaseView {
    fun showContentList(list: ArrayList<ContentItem>)

    fun showAllItems(list: ArrayList<FolderModel>)

    /**
     * Called once offline items are ready; the view reloads its own content.
     */
    fun refreshContent()

    /**
     * The token is the folder's, as the search answer or the caller gave it.
     */
    fun showContentByFolder(list: ArrayList<ContentItem>, token: String?)
}
