package co.classplus.app.data.model.batch.list

/** What a batch's co-owners may do (1 yes, 0 no), as the batch's owner set it. */
class BatchCoownerSettings(
    val studentManagementPermission: Int? = null,
    val attendancePermission: Int? = null,
    val batchEditPermission: Int? = null
) {
    /** One permission; its value is its field's name, which the server takes as the key of the flag. */
    enum class PERMISSIONS(val value: String) {
        STUDENT_MANAGEMENT("studentManagementPermission"),
        ATTENDANCE("attendancePermission"),
        BATCH_EDIT("batchEditPermission")
    }
}
