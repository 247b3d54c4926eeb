package co.classplus.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** Adding a batch's students (or faculty) from the contacts, in its plainest form: the batch it was opened for; Done reports a change. */
class AddStudentFromContactsActivity : PlainActivity(R.string.add_from_contacts, reportsDone = true)
