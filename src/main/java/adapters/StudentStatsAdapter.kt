package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.data.model.tests.stats.StudentMarks
import co.jarvis.seth.R
import co.jarvis.seth.databinding.ItemStudentMarksBinding
import java.util.Locale

/**
 * A test's student scores: name, marks of the maximum and grade ("N/A" for a student who did not
 * appear). A tap hands the student on, with whether a report can be opened: an online test's
 * student with a solution page.
 */
class StudentStatsAdapter(
    private val context: Context,
    private val students: ArrayList<StudentMarks>,
    private val maxMarks: Double,
    private val listener: StudentItemListener,
    isOptional: Boolean,
    sectionsEnabled: Boolean
) : RecyclerView.Adapter<StudentStatsAdapter.Holder>() {

    interface StudentItemListener {
        fun onStudentClick(student: StudentMarks, viewReport: Boolean)
    }

    class Holder(val binding: ItemStudentMarksBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * False until setOnlineTest, so no report opens before then.
     */
    private var onlineTest = false

    /**
     * The click lambda reads this at tap time, so rows already shown need no rebind.
     */
    fun setOnlineTest(onlineTest: Boolean) {
        this.onlineTest = onlineTest
    }

    /** A page of students: the list anew, or added after the ones shown. */
    fun addStudents(page: ArrayList<StudentMarks>, populateNew: Boolean) {
        // students is the list the caller passed, so clearing and adding change the caller's list
        // too.
        if (populateNew) students.clear()
        students.addAll(page)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(ItemStudentMarksBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val student = students[position]
        holder.binding.tvName.text = student.name
        // A null mark shows N/A. e.g. 45.5 of 50 shows "45.50 / 50.00", with the default locale's
        // decimal sign.
        holder.binding.tvMarks.text = student.marks?.let { String.format(Locale.getDefault(), "%.2f / %.2f", it, maxMarks) }
            ?: context.getString(R.string.n_a)
        holder.binding.tvGrade.text = student.grade ?: context.getString(R.string.n_a)
        // The student is captured at bind time. A report needs both an online test and a solution
        // URL.
        holder.itemView.setOnClickListener { listener.onStudentClick(student, onlineTest && student.solutionUrl != null) }
    }

    override fun getItemCount() = students.size
}

/** A student's marks by section of the test. */
class SectionsAdapter(
    private val context: Context,
    private val sections: List<StudentMarks.Section>,
    isOptional: Boolean,
    showMarks: Boolean,
    listener: SectionClickListener
) : RecyclerView.Adapter<StudentStatsAdapter.Holder>() {

    /** The screen that shows the sections. */
    interface SectionClickListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        StudentStatsAdapter.Holder(ItemStudentMarksBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun onBindViewHolder(holder: StudentStatsAdapter.Holder, position: Int) {
        val section = sections[position]
        holder.binding.tvName.text = section.name
        // Both values are shown to two places. The grade view is left as the layout has it.
        holder.binding.tvMarks.text = String.format(Locale.getDefault(), "%.2f / %.2f", section.marks, section.maxMarks)
    }

    override fun getItemCount() = sections.size
}
