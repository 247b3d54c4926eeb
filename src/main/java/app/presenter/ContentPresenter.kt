package app.presenter

import co.classplus.app.data.network.retrofit.RetrofitException
import co.classplus.app.ui.common.offline.manager.OfflineManager
import content.ContentItem

/** What the content screen asks of its presenter: the folders, their content, search, offline content and changes. */
interface ContentPresenter<V : ContentView> {
    fun attachView(view: V)

    fun detachView()

    fun deleteAndReload(contentId: String, folderName: String?)

    fun loadContentList(folderName: String?)

    /** A course's content; only its free items when isFreeContent is 1. */
    fun loadCourseContent(courseId: Int, isFreeContent: Int)

    fun loadOfflineContent(callback: OfflineManager?, isAutoDeployTriggered: Boolean)

    fun loadAllItems()

    fun handleNetworkError(ex: RetrofitException?)

    /**
     * The token is passed back with the folder's items to ContentView.showContentByFolder.
     */
    fun loadContentByFolder(folderId: Int, token: String?)

    fun updateContentStatus(content: ContentItem)

    /**
     * retryCount is how many follow-up searches came before this one: 0 for the first.
     * RetryObserver stops once it reaches MAX_RETRIES.
     */
    fun searchWithRetry(fileName: String?, token: String?, retryCount: Int)

    /**
     * Takes an Int id, whereas deleteAndReload takes a String one.
     */
    fun removeAndReload(contentId: Int)

    /** A failed call goes to [handleNetworkError]. */
    fun RetrofitException.handle() = handleNetworkError(this)
}
