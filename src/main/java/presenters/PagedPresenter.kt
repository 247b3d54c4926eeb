package presenters

import app.enums.Constants
import app.enums.DateUtils2
import co.classplus.app.data.model.base.TestBaseModel
import co.classplus.app.data.model.student.TestLinkModel
import co.classplus.app.data.model.tests.stats.BatchStats
import co.classplus.app.data.model.tests.student.StudentTestStatsv2
import co.classplus.app.ui.base.BasePresenter
import co.classplus.app.ui.base.BaseView
import data.ApiService
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** A test's statistics screen: the pages of its students' marks as they load. */
interface TestStatsView : BaseView {
    fun onStatsError()
    fun onStatsFetched(stats: StudentTestStatsv2)
    fun onLinkClicked(link: TestLinkModel.TestLink, model: TestBaseModel)
    fun onRetry()
    fun onRefreshed(isRefresh: Boolean)
    fun onLoadFinished()
    fun updateStudentList(stats: BatchStats, populateNew: Boolean)
}

/** Pages a test's student marks from the server, sorted by a field and direction. */
class PagedPresenter<V : TestStatsView> @Inject constructor(
    dataManager: ApiService, schedulerProvider: SchedulerProvider, compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    private var loading = false
    private var hasMore = true
    /**
     * Counts the students received so far and is where the next page starts.
     */
    private var offset = 0

    fun isLoading() = loading

    fun hasMoreItems() = hasMore

    fun isLoggedInAsTutor() = dataManager.userType == Constants.UserRole.TUTOR.value

    /** A server time (UTC) in this device's zone. */
    fun formatTime(time: String): String =
        DateUtils2.convertDateFormat(time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd MMM yyyy, hh:mm a") ?: time

    /** The next page of marks, or the first one anew (refresh), in the order of the field (null: the server's). */
    fun fetchStudentStats(refresh: Boolean, batchTestId: Int, sortField: String?, sortOrder: Boolean?, onlineTestType: Int) {
        // A refresh restarts from 0 and assumes there are more pages.
        if (refresh) {
            offset = 0
            hasMore = true
        }
        loading = true
        // true sends "asc", false sends "desc", and null sends no order.
        val order = sortOrder?.let { if (it) "asc" else "desc" }
        compositeDisposable.add(dataManager.getTestStudents(dataManager.authToken, batchTestId, sortField, order, offset, PAGE_SIZE)
            .subscribeOn(schedulerProvider.io())
            .observeOn(schedulerProvider.ui())
            .subscribe({ response ->
                loading = false
                // A response without data ends loading but leaves offset, hasMore and the list as
                // they were.
                val stats = response.data ?: return@subscribe
                offset += stats.students.size
                // A short page ends paging: 20 more from offset 20 give 40 with more to come,
                // while 13 give 53 and stop. A last page of exactly 20 costs one extra, empty
                // fetch.
                hasMore = stats.students.size == PAGE_SIZE
                if (isViewAttached()) view.updateStudentList(stats, refresh)
            }, {
                loading = false
                if (isViewAttached()) view.onStatsError()
            }))
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
