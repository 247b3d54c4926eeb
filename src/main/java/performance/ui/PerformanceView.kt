/*
 * These are the calls the performance presenter makes on its screen: the refresh loader, the
 * marks, and the batch and course lists for the filter sheet.
 */
package performance.ui

import co.classplus.app.data.model.studentprofile.batch.BatchProgressModel
import co.classplus.app.data.model.studentprofile.course.CourseModel
import co.classplus.app.data.model.studentprofile.performance.PerformanceResponseModel
import co.classplus.app.ui.base.BaseView
import co.classplus.app.ui.common.bottomSheet.MyBottomSheetDTO

/** The profile's performance tab, as its presenter drives it. */
interface PerformanceView : BaseView {
    /**
     * Shown at each marks fetch and hidden when that fetch answers or fails.
     */
    fun showRefreshLoader()

    fun hideRefreshLoader()

    fun showPerformance(response: PerformanceResponseModel)

    fun showEmptyState()

    fun setBatchProgress(batches: ArrayList<BatchProgressModel>)

    fun setBatchFilters(itemlist: List<MyBottomSheetDTO>)

    fun setCourses(coursesData: ArrayList<CourseModel>)
}
