/*
 * Loads content lists for a view through the data manager's observables, subscribing on the io
 * scheduler and delivering results on the ui scheduler. Every load shows the view's loading state,
 * adds its subscription to the shared composite disposable, and on success or error first checks
 * that the view is still attached before hiding loading and passing data on. The course field
 * records the last course load so that deleteAndReload can repeat that same query. The offlineMode
 * flag, set by loadOfflineContent, decides how handleNetworkError reports a failure.
 */
package app.presenter

import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.network.retrofit.RetrofitException
import co.classplus.app.ui.base.BasePresenter
import co.classplus.app.ui.common.offline.manager.OfflineManager
import co.jarvis.seth.R
import app.enums.Constants
import app.enums.CountFormatter
import app.enums.OfflineContentManager
import data.ApiService
import content.ContentItem
import co.classplus.app.data.model.freeresources.FolderModel
import schedulers.SchedulerProvider
import javax.inject.Inject

class ContentPresenterImpl<V : ContentView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), ContentPresenter<V>,
    OfflineContentManager.Callback {

    /**
     * Counts failed remote searches; the searchWithRetry parameter of the same name shadows it, so
     * that method must write this.retryCount.
     */
    private var retryCount = 0
    /**
     * Set from isAutoDeployTriggered on each offline load; while true, network errors show a fixed
     * connection-failed message instead of going through the base handler.
     */
    private var offlineMode = false

    /** The course (id, free flag) whose content is listed, or null when the org's content is. */
    private var course: Pair<Int, Int>? = null

    /**
     * The list is reloaded after deleting, the way it was loaded, so the view no longer shows the removed item.
     */
    override fun deleteAndReload(contentId: String, folderName: String?) {
        dataManager.deleteContent(contentId)
        // With course set, for example (12, 1), course content for id 12 with free flag 1 is
        // fetched again; with course null the folder search is repeated with folderName.
        course?.let { (courseId, isFreeContent) -> loadCourseContent(courseId, isFreeContent) } ?: loadContentList(folderName)
    }

    override fun loadContentList(folderName: String?) = loadContentList(dataManager.searchContent(folderName))

    override fun loadCourseContent(courseId: Int, isFreeContent: Int) {
        // Stored before the request is made, so a deleteAndReload issued while this load is still
        // running already reloads the course.
        course = courseId to isFreeContent
        loadContentList(dataManager.getCourseContent(courseId, isFreeContent))
    }

    /**
     * Shared pipeline for the folder search and the course content loads; the view receives either
     * the list or, for a RetrofitException, that exception's handling.
     */
    private fun loadContentList(contentCall: Observable<List<ContentItem>>) {
        view.showLoading()
        compositeDisposable.add(
            contentCall
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    // A result arriving after the view detached is dropped without touching the
                    // view.
                    if (!isViewAttached)
                        return@subscribe
                    view.hideLoading()
                    view.showContentList(it as ArrayList<ContentItem>)
                }
                ) {
                    if (!isViewAttached)
                        return@subscribe
                    // Errors that are not a RetrofitException only hide the loading state.
                    view.hideLoading()
                    (it as? RetrofitException)?.handle()
                }
        )
    }


    override fun loadOfflineContent(
        callback: OfflineManager?,
        isAutoDeployTriggered: Boolean
    ) {
        // Set before the request starts, so an error reported during this load already uses the
        // offline message.
        offlineMode = isAutoDeployTriggered
        view.showLoading()

        compositeDisposable.add(
            dataManager.getOfflineContent().subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    {
                        if (!isViewAttached)
                            return@subscribe
                        view.hideLoading()
                        // This presenter is passed as the last argument, which is how
                        // onContentItemsReceived below gets called.
                        OfflineContentManager.loadOffline(
                            dataManager,
                            callback,
                            it,
                            true,
                            this
                        )
                    }
                ) {
                    if (!isViewAttached)
                        return@subscribe
                    // No message is shown for a failed offline fetch; only loading is hidden.
                    view.hideLoading()
                })
    }


    //Gives list of all the items
    override fun loadAllItems() {
        view.showLoading()
        compositeDisposable.add(
            dataManager.allContent
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    if (!isViewAttached)
                        return@subscribe
                    view.hideLoading()
                    // The view receives folder models here, not content items.
                    view.showAllItems(it as ArrayList<FolderModel>)
                }
                ) {
                    if (!isViewAttached)
                        return@subscribe
                    view.hideLoading()
                }
        )
    }


    override fun handleNetworkError(ex: RetrofitException?) {
        if (offlineMode) {
            view.showErrorMessage(ClassplusApplication.appContext.getString(R.string.network_connection_failed))
        } else {
            handleError(ex, null, null)
        }
    }

    /**
     * The received list is ignored; the view refreshes itself from its own source.
     */
    override fun onContentItemsReceived(contentItemList: List<ContentItem>) {
        view.refreshContent()
    }


    override fun loadContentByFolder(folderId: Int, token: String?) {
        view.showLoading()
        compositeDisposable.add(
            dataManager.getContentByFolder(folderId)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe({
                    if (!isViewAttached)
                        return@subscribe
                    view.hideLoading()
                    // The token is passed through unchanged, so the view gets it back together
                    // with the list.
                    view.showContentByFolder(it as ArrayList<ContentItem>, token)
                }
                ) {
                    if (!isViewAttached)
                        return@subscribe
                    view.hideLoading()
                    (it as? RetrofitException)?.handle()
                }
        )
    }


    override fun updateContentStatus(content: ContentItem) {
        // The pattern gives a UTC time with milliseconds and a literal Z suffix.
        val lastModified = CountFormatter.getCurrentTimeInUtc("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        dataManager.updateStatus(content.id, lastModified, Constants.YesNoInvalid.NO.value)

    }

    override fun searchWithRetry(fileName: String?, token: String?, retryCount: Int) {
        // A null or empty file name or token ends the call without any request.
        if (fileName.isNullOrEmpty() || token.isNullOrEmpty()) return
        compositeDisposable.add(
            dataManager.searchRemote(dataManager.authToken, token, fileName, true)
                .subscribeOn(schedulerProvider.io())
                .observeOn(schedulerProvider.ui())
                .subscribe(
                    { searchContentResponse ->
                        RetryObserver(
                            fileName, this, retryCount
                        ).invoke(searchContentResponse)
                    }) {
                    // A failed search only increments the field; no new search is started from
                    // here.
                    this.retryCount++
                }
        )
    }

    override fun removeAndReload(contentId: Int) {
        dataManager.removeContent(contentId)
        // Always reloads the full item list, whether or not a course was loaded before.
        loadAllItems()
    }
}
