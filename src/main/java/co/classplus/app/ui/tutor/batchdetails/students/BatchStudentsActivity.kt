/*
 * Hosts a StudentSelectFragment built from the PARAM_BATCH_CODE extra. Once the fragment reports
 * the picked students through onStudentsSelected, the screen finishes with RESULT_OK and the
 * students under PARAM_STUDENTS.
 */
package co.classplus.app.ui.tutor.batchdetails.students

import android.content.Intent
import android.os.Bundle
import app.ui.studentselect.StudentSelectFragment
import co.classplus.app.data.model.base.StudentBaseModel
import co.classplus.app.ui.base.BaseAppActivity
import co.jarvis.seth.R
import co.jarvis.seth.databinding.ActivityTestsBinding

/**
 * A batch's students (by its code), to pick from ([StudentSelectFragment]); the picked students go
 * back to the screen that opened it.
 */
class BatchStudentsActivity : BaseAppActivity(), StudentSelectFragment.StudentSelectListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityTestsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.select_students)
        // Added only on a fresh start; after recreation the fragment manager restores the
        // fragment, so adding it again would stack a second one.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .add(binding.container.id, StudentSelectFragment.newInstance(intent.getStringExtra("PARAM_BATCH_CODE")), StudentSelectFragment.TAG)
            .commit()
    }

    override fun onStudentsSelected(students: ArrayList<StudentBaseModel>) {
        setResult(RESULT_OK, Intent().putParcelableArrayListExtra(PARAM_STUDENTS, students))
        finish()
    }

    companion object {
        /**
         * The result key that the opening screen reads the students from.
         */
        const val PARAM_STUDENTS = "param_students"
    }
}
