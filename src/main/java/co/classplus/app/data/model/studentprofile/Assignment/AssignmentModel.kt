package co.classplus.app.data.model.studentprofile.Assignment

import co.classplus.app.data.model.base.BaseResponseModel
import co.classplus.app.data.model.common.deeplink.DeeplinkModel
import co.classplus.app.data.model.student.dashboard.StudentBatchTest

/** A test set to the student, submitted (with its marks) or not, and where its row leads. */
class AssignmentModel(val deeplink: DeeplinkModel? = null) : StudentBatchTest()

/** A page of the student's assignments. */
class AssignmentsResponse(val data: Data? = null) : BaseResponseModel() {
    /**
     * Null when the server sends no assignments key, so check it before iterating.
     */
    class Data(val assignments: ArrayList<AssignmentModel>? = null)
}
