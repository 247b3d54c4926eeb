package co.classplus.app.ui.tutor.batchdetails.students

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** A batch's students and join requests, in its plainest form: the batch it was opened for. */
class BatchStudentsActivity : PlainActivity(R.string.label_students)
