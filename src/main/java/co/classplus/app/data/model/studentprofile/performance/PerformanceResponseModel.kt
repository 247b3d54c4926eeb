package co.classplus.app.data.model.studentprofile.performance

import co.classplus.app.data.model.base.BaseResponseModel
import co.classplus.app.data.model.student.dashboard.StudentBatchTest

/** The student's tests with marks, as the performance tab's filters ask for them. */
class PerformanceResponseModel(val data: Data = Data()) : BaseResponseModel() {
    /**
     * A missing key leaves the empty list; an explicit JSON null still sets null.
     */
    class Data(val performanceData: ArrayList<StudentBatchTest> = ArrayList())
}
