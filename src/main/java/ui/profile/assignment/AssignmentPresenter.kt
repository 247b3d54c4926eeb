/*
 * Loads the assignments tab in pages of four, sending each request after the previous one answers,
 * until a short page ends the load. A fetch number drops pages that belong to earlier loads. The
 * loader is hidden only after the last page or on a failure.
 */
package ui.profile.assignment

import app.enums.Constants.UserRole
import co.classplus.app.data.model.studentprofile.Tab
import com.google.gson.JsonObject
import data.ApiService
import io.reactivex.disposables.CompositeDisposable
import performance.ui.ProfileTabPresenter
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The assignments tab: the student's submitted or not-submitted assignments, as the tab and its
 * filters ask, fetched page after page to the end, and the filter lists.
 */
class AssignmentPresenter<V : AssignmentContract> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : ProfileTabPresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    /**
     * Set from the tab category at each load by comparing it with Tab.SUBMITTED.
     */
    var isSubmittedTab = false
        private set

    val isParentMode: Boolean
        get() = isRole(UserRole.PARENT)

    /** The latest fetch: pages of an earlier one are dropped. */
    private var fetch = 0

    override fun stopRefreshing() = view.hideRefreshing()

    fun refreshData(userId: Int, tabCategory: Int?) = load(userId, tabCategory, filters(tabCategory, null))

    fun loadFilteredAssignments(
        userId: Int, tabType: Int?, batchIds: HashSet<Int>, courseIds: HashSet<Int>,
        startDate: String?, endDate: String?, testTypeIds: HashSet<Int>
    ) = load(userId, tabType, filters(tabType, null, batchIds, courseIds, startDate, endDate, testTypeIds))

    fun loadBatchReport(userId: Int, type: Int) = report(userId, type) { data -> data.batches?.let { view.showBatches(it) } }

    fun loadCourseReport(userId: Int, type: Int) = report(userId, type) { data -> data.courses?.let { view.showCourses(it) } }

    private fun load(userId: Int, tabCategory: Int?, filters: JsonObject) {
        isSubmittedTab = tabCategory == Tab.SUBMITTED
        view.showRefreshing()
        // Each load starts at offset 0 under a new fetch number.
        page(userId, filters, 0, ++fetch)
    }

    private fun page(userId: Int, filters: JsonObject, offset: Int, fetch: Int) {
        // Offset and limit are written into the shared filters. The deep copy sends a snapshot, so
        // the next page's changes don't alter a request already sent.
        filters.addProperty("offset", offset)
        filters.addProperty("limit", PAGE_SIZE)
        call(dataManager.getAssignments(dataManager.authToken, userId, filters.deepCopy()), false) { response ->
            if (fetch != this.fetch) return@call
            val page = response.data?.assignments ?: ArrayList()
            when {
                // Only the first page replaces the list or shows the empty state; a later empty
                // page shows nothing.
                offset == 0 && page.isEmpty() -> view.showNoMoreData()
                offset == 0 -> view.showAssignmentsList(page)
                page.isNotEmpty() -> view.appendAssignments(page)
            }
            // A full page asks for the next one. With pages of 4, 4 and 2 rows, offsets 0, 4 and 8
            // are fetched, and the third page stops the loader.
            if (page.size == PAGE_SIZE) page(userId, filters, offset + PAGE_SIZE, fetch) else stopRefreshing()
        }
    }

    companion object {
        const val PAGE_SIZE = 4
    }
}
