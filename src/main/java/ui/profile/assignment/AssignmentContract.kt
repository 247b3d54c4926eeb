package ui.profile.assignment

import co.classplus.app.data.model.studentprofile.Assignment.AssignmentModel
import co.classplus.app.data.model.studentprofile.batch.BatchProgressModel
import co.classplus.app.data.model.studentprofile.course.CourseModel
import co.classplus.app.ui.base.BaseView

/** The profile's assignments tab, as its presenter drives it. */
interface AssignmentContract : BaseView {
    fun refreshAssignments()

    fun showRefreshing()

    /**
     * Comes after a fetch's last page arrives.
     */
    fun hideRefreshing()

    /**
     * The first page of a fetch; it replaces the rows shown.
     */
    fun showAssignmentsList(assignments: ArrayList<AssignmentModel>)

    /**
     * A later, non-empty page of the same fetch.
     */
    fun appendAssignments(assignments: ArrayList<AssignmentModel>)

    /** The list is empty: nothing was found. */
    fun showNoMoreData()

    fun showBatches(batches: ArrayList<BatchProgressModel>)

    fun showCourses(courses: ArrayList<CourseModel>)
}
