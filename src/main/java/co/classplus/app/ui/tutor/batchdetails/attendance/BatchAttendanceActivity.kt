package co.classplus.app.ui.tutor.batchdetails.attendance

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** Marking a batch's attendance, in its plainest form: the batch it was opened for. */
class BatchAttendanceActivity : PlainActivity(R.string.mark_attendance)
