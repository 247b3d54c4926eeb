package co.classplus.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts

import android.os.Bundle
import android.view.View
import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** Adding a batch's students (or faculty) from the contacts, in its plainest form: the batch it was opened for; Done reports a change. */
class AddStudentFromContactsActivity : PlainActivity(R.string.add_from_contacts) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.actionButton.visibility = View.VISIBLE
        binding.actionButton.setOnClickListener {
            setResult(RESULT_OK)
            finish()
        }
    }
}
