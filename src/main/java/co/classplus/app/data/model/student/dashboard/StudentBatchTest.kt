package co.classplus.app.data.model.student.dashboard

/** A test of the student's batch with the student's marks, and its solution's page. */
open class StudentBatchTest(
    val id: Int = -1,
    val name: String? = null,
    val batchName: String? = null,
    val testType: Int = 0,
    val date: String? = null,
    val marks: Int? = null,
    val maxMarks: Int = 0,
    val solutionUrl: String? = null
)
