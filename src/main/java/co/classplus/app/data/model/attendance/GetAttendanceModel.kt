package co.classplus.app.data.model.attendance

import co.classplus.app.data.model.base.BaseResponseModel
import com.google.gson.annotations.SerializedName

/** The server's answer with a batch's attendance on a date. */
class GetAttendanceModel(@SerializedName("data") val attendanceItemModel: AttendanceItemModel? = null) : BaseResponseModel()

/** A date's attendance: whether it is marked, its class topic, and the students with how each was marked. */
class AttendanceItemModel(
    val date: String? = null,
    val isMarked: Int = 0,
    val topicName: String? = null,
    val students: ArrayList<AttendanceStudentModel> = ArrayList()
)

/** A student of the batch and how they were marked: 1 present, 0 absent, -1 not marked. */
class AttendanceStudentModel(val studentId: Int = -1, val name: String? = null, val isPresent: Int = -1)
