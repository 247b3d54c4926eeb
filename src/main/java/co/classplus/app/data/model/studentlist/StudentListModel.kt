package co.classplus.app.data.model.studentlist

import co.classplus.app.data.model.base.BaseResponseModel
import co.classplus.app.data.model.base.StudentBaseModel

/** The server's answer with a batch's students. */
class StudentListModel(val data: StudentList? = null) : BaseResponseModel() {
    /**
     * A missing key leaves the empty list, but an explicit JSON null still sets null.
     */
    class StudentList(val students: ArrayList<StudentBaseModel> = ArrayList())
}
