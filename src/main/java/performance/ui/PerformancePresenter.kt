/*
 * Fetches the performance tab's marks and the reports that fill its filter sheet, and hands each
 * result to the view. Each marks fetch shows the refresh loader, and the shared call hides it when
 * an answer or a failure comes. Report calls leave the loader alone on success.
 */
package performance.ui

import app.enums.Constants.UserRole
import co.classplus.app.data.model.studentprofile.batch.BatchProgressModel
import co.classplus.app.ui.common.bottomSheet.MyBottomSheetDTO
import com.google.gson.JsonObject
import data.ApiService
import io.reactivex.disposables.CompositeDisposable
import schedulers.SchedulerProvider
import javax.inject.Inject

/** The performance tab: the student's tests with marks, as the sub-tab and its filters ask, and the filter lists. */
class PerformancePresenter<V : PerformanceView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : ProfileTabPresenter<V>(dataManager, schedulerProvider, compositeDisposable) {

    fun isStudentView() = isRole(UserRole.STUDENT)

    fun isParentView() = isRole(UserRole.PARENT)

    override fun stopRefreshing() = view.hideRefreshLoader()

    /**
     * Reports don't stop the loader on success, and a response without batches shows nothing.
     */
    fun loadBatchReport(userId: Int, type: Int) = report(userId, type) { data -> data.batches?.let { view.setBatchProgress(it) } }

    fun loadCourseReport(userId: Int, type: Int) = report(userId, type) { data -> data.courses?.let { view.setCourses(it) } }

    /**
     * Each batch becomes a sheet item made from its name (empty when null) and its batch id.
     */
    fun showBatchFilters(batches: ArrayList<BatchProgressModel>) =
        view.setBatchFilters(batches.map { MyBottomSheetDTO(it.name.orEmpty(), null, it.batchId) })

    /**
     * A null userId is sent as -1, and the id and date filters go out empty.
     */
    fun loadInitialPerformance(userId: Int?, tabCategory: Int?, subTabId: Int?) =
        fetch(userId ?: -1, filters(tabCategory, subTabId))

    fun loadPerformance(
        userId: Int, tabCategory: Int, subTabId: Int, batchIds: HashSet<Int>, courseIds: HashSet<Int>,
        startDate: String?, endDate: String?, testTypeIds: HashSet<Int>
    ) = fetch(userId, filters(tabCategory, subTabId, batchIds, courseIds, startDate, endDate, testTypeIds))

    /**
     * Uses call with its default refresh, so hideRefreshLoader runs before showPerformance.
     */
    private fun fetch(userId: Int, filters: JsonObject) {
        view.showRefreshLoader()
        call(dataManager.getPerformance(dataManager.authToken, userId, filters)) { view.showPerformance(it) }
    }
}
