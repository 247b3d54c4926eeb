package co.classplus.app.data.model.studentprofile.batch

import co.classplus.app.data.model.base.BaseResponseModel
import co.classplus.app.data.model.studentprofile.course.CourseModel

/** A student's batch and progress in it: the batch's tests that the student submitted, of all its tests. */
class BatchProgressModel(
    val batchId: Int = -1,
    val name: String? = null,
    val batchCode: String? = null,
    val submitted: Int = 0,
    val total: Int = 0
)

/** A user's report of a type (2: the batches, 3: the courses), as the profile's filters list them. */
class ProfileReportResponse(val data: Data? = null) : BaseResponseModel() {
    /**
     * Either list may be null. Which one is filled follows the report type asked for (2 batches, 3
     * courses).
     */
    class Data(val batches: ArrayList<BatchProgressModel>? = null, val courses: ArrayList<CourseModel>? = null)
}
