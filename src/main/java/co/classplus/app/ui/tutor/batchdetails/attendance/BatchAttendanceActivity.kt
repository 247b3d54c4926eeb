/*
 * The presenter makes every network call. This screen keeps the picked date, the subject position
 * and the last loaded record, and redraws from the presenter's callbacks. Each load() sends the
 * batch id, date, subject position and absent flag to fetchAttendanceHistory, which answers
 * through showAttendance or showAttendanceError. Mark, update and topic saves go to the presenter,
 * and their success callbacks call load() again, so the list shows what the server returned. The
 * presenter is injected and attached before the first load at the end of onCreate.
 */
package co.classplus.app.ui.tutor.batchdetails.attendance

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import app.enums.Constants
import attendance.AttendanceContract
import attendance.AttendanceView
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.attendance.AttendanceItemModel
import co.classplus.app.ui.base.BaseAppActivity
import co.jarvis.seth.R
import co.jarvis.seth.databinding.ActivityBatchAttendanceBinding
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.time.LocalDate
import javax.inject.Inject

/**
 * A batch's attendance, opened from its batch details' mark-attendance action: a date and a subject
 * to pick (all subjects: none), the batch's students as marked then (present checked; the absent ones
 * alone with the filter), the class topic and the SMS to the parents. Marking sends the students as
 * checked; once the date is marked, the same action updates it. A failed call offers a retry.
 */
class BatchAttendanceActivity : BaseAppActivity(), AttendanceView {

    @Inject
    lateinit var presenter: AttendanceContract<AttendanceView>
    private lateinit var binding: ActivityBatchAttendanceBinding
    private var batchId = -1
    private var date = LocalDate.now()
    /**
     * The last record loaded. It is null before the first answer and after an error, which makes
     * the next mark a markAttendance and the next topic save an addTopic.
     */
    private var attendance: AttendanceItemModel? = null
    /**
     * The subject position of the last load. The spinner reports its first selection after
     * onCreate's own load, and both are at position 0 (subjectId -1), so this check skips a second
     * fetch.
     */
    private var loadedSubjectId = -1

    /** The picked subject's position in the batch's subjects, -1 for all subjects. */
    private val subjectId get() = binding.subjectSpinner.selectedItemPosition - 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBatchAttendanceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = intent.getStringExtra("PARAM_BATCH_NAME") ?: getString(R.string.mark_attendance)
        batchId = intent.getIntExtra("PARAM_BATCH_ID", -1)
        (application as ClassplusApplication).appComponent.inject(this)
        presenter.attachView(this)
        (application as ClassplusApplication).apiService.selectedBatchId = batchId
        // All subjects is prepended, so position 0 gives -1 and position 2 gives index 1 of the
        // passed subjects.
        val subjects = listOf(getString(R.string.all_subjects)) + intent.getStringArrayListExtra("param_subjects").orEmpty()
        binding.subjectSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, subjects)
        binding.subjectSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (subjectId != loadedSubjectId) load()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
        binding.dateButton.setOnClickListener {
            // The picker's month is zero-based: picking March gives month 2, which is stored as
            // LocalDate month 3. The reverse shift opens the picker on the current date.
            DatePickerDialog(this, { _, year, month, day -> date = LocalDate.of(year, month + 1, day); load() },
                date.year, date.monthValue - 1, date.dayOfMonth).show()
        }
        // The filter's checked state is read inside load(), so each tap refetches with the new
        // flag.
        binding.absentFilter.setOnClickListener { load() }
        binding.markButton.setOnClickListener { sendAttendance() }
        binding.saveTopicButton.setOnClickListener { saveTopic() }
        load()
    }

    override fun onDestroy() {
        presenter.detachView()
        super.onDestroy()
    }

    private fun load() {
        // LocalDate.toString gives the yyyy-MM-dd form, the same string every presenter call here
        // sends.
        binding.dateButton.text = date.toString()
        loadedSubjectId = subjectId
        val absent = if (binding.absentFilter.isChecked) Constants.YesNoInvalid.YES else Constants.YesNoInvalid.NO
        presenter.fetchAttendanceHistory(batchId, date.toString(), subjectId, absent.value)
    }

    /** The listed students as checked: {studentId, isPresent 1 or 0}. */
    private fun checkedStudents() = JsonArray().apply {
        // Reads the drawn boxes rather than the loaded record, so ticks changed since the load are
        // what is sent. Each child must be a CheckBox tagged with an Int id, as showAttendance
        // adds them.
        for (i in 0 until binding.studentsList.childCount) {
            val box = binding.studentsList.getChildAt(i) as CheckBox
            add(JsonObject().apply {
                addProperty("studentId", box.tag as Int)
                addProperty("isPresent", if (box.isChecked) 1 else 0)
            })
        }
    }

    private fun sendAttendance() {
        val sms = binding.smsSwitch.isChecked
        // A marked date is updated without the topic; an unmarked one is marked with the topic
        // text.
        if (attendance?.isMarked == 1) presenter.updateAttendance(batchId, date.toString(), checkedStudents(), sms, subjectId)
        else presenter.markAttendance(batchId, date.toString(), checkedStudents(), sms, subjectId, binding.topicInput.text.toString())
    }

    private fun saveTopic() {
        val topic = binding.topicInput.text.toString()
        if (attendance?.topicName.isNullOrEmpty()) presenter.addTopic(batchId, date.toString(), topic, subjectId)
        else presenter.updateTopic(batchId, date.toString(), topic, subjectId)
    }

    override fun showAttendance(attendance: AttendanceItemModel?) {
        this.attendance = attendance
        binding.retryButton.visibility = View.GONE
        // Cleared first so each load replaces the rows instead of adding to them.
        binding.studentsList.removeAllViews()
        attendance?.students?.forEach { student ->
            binding.studentsList.addView(CheckBox(this).apply {
                text = student.name
                tag = student.studentId
                // Any non-zero isPresent checks the box, while the counts below take only 1 as
                // present and 0 as absent; a value of 2 would be checked yet counted in neither.
                isChecked = student.isPresent != 0
            })
        }
        val marked = attendance?.isMarked == 1
        val present = attendance?.students.orEmpty().count { it.isPresent == 1 }
        val absent = attendance?.students.orEmpty().count { it.isPresent == 0 }
        binding.statusText.text = if (marked) getString(R.string.present_absent, present, absent) else getString(R.string.no_attendance_marked)
        binding.topicInput.setText(attendance?.topicName.orEmpty())
        binding.markButton.setText(if (marked) R.string.update_attendance else R.string.mark_attendance)
    }

    override fun showAttendanceError() {
        attendance = null
        binding.studentsList.removeAllViews()
        binding.statusText.setText(R.string.attendance_not_loaded)
    }

    override fun onAttendanceMarked() = load()

    override fun onSendSmsResult(sendSms: Boolean) {
        if (sendSms) showToast(R.string.sms_sent_to_parents)
    }

    override fun onTopicSaved() = load()

    override fun onAttendanceUpdated() = load()

    override fun showRetry(message: String?, retry: () -> Unit) {
        showErrorMessage(message)
        binding.retryButton.visibility = View.VISIBLE
        binding.retryButton.setOnClickListener {
            // Hidden on tap so the same failed call cannot be retried twice; the listener is
            // replaced on each failure.
            it.visibility = View.GONE
            retry()
        }
    }
}
