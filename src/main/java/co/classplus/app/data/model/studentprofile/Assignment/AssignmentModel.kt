package co.classplus.app.data.model.studentprofile.Assignment

import co.classplus.app.data.model.base.BaseResponseModel
import co.classplus.app.data.model.common.deeplink.DeeplinkModel

/** A test set to the student, submitted or not, and where its row leads. */
class AssignmentModel(
    val id: Int = -1,
    val name: String? = null,
    val batchName: String? = null,
    val testType: Int = 0,
    val date: String? = null,
    val marks: Int? = null,
    val maxMarks: Int = 0,
    val deeplink: DeeplinkModel? = null
)

/** A page of the student's assignments. */
class AssignmentsResponse(val data: Data? = null) : BaseResponseModel() {
    class Data(val assignments: ArrayList<AssignmentModel>? = null)
}
