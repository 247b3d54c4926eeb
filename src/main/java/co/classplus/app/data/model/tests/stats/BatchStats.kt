package co.classplus.app.data.model.tests.stats

import android.os.Parcel
import android.os.Parcelable
import co.classplus.app.data.model.base.BaseResponseModel
import com.google.gson.Gson

/**
 * A batch test's statistics as the server computes them from the stored scores: who appeared of
 * how many, the averages (time in seconds), the grade counts and a page of the students' marks.
 */
class BatchStats(
    val appearedStudents: Int = 0,
    val totalStudents: Int = 0,
    val avgTimeTaken: Long = 0,
    val maxMarks: Double = 0.0,
    val avgMarks: Double = 0.0,
    val avgGrade: String? = null,
    val grades: TestGrades? = null,
    val students: ArrayList<StudentMarks> = ArrayList(),
    @get:JvmName("getIsSectionsEnabled") val isSectionsEnabled: Int = 0,
    val testDetails: TestDetails? = null
) : Parcelable {

    /**
     * testId stays -1 when the server sends no id.
     */
    class TestDetails(val testId: Int = -1)

    /**
     * The whole object, the students' page included, goes in as one JSON string. A long page makes
     * a large parcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(Gson().toJson(this))

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<BatchStats> {
            override fun createFromParcel(source: Parcel): BatchStats = Gson().fromJson(source.readString(), BatchStats::class.java)

            // The array starts as all nulls, as the Creator contract expects.
            override fun newArray(size: Int) = arrayOfNulls<BatchStats>(size)
        }
    }
}

/**
 * data is null when the response carries no stats.
 */
class BatchStatsResponse(val data: BatchStats? = null) : BaseResponseModel()

/** A student's result in a test; marks are null when they did not appear. */
class StudentMarks(
    val studentId: Int = -1,
    val name: String? = null,
    val imageUrl: String? = null,
    val marks: Double? = null,
    val grade: String? = null,
    val sectionsList: ArrayList<Section>? = null,
    val solutionUrl: String? = null
) {
    /**
     * A section's marks are out of its own maxMarks, not the test's.
     */
    class Section(val name: String? = null, val marks: Double = 0.0, val maxMarks: Double = 0.0)
}

/** How many students got each grade. */
class TestGrades(val a: Int = 0, val b: Int = 0, val c: Int = 0, val d: Int = 0, val e: Int = 0, val f: Int = 0) {
    companion object {
        /** The counts A to F, in the order of the chart's labels. */
        @JvmStatic
        fun getGradeValues(grades: TestGrades): ArrayList<Int> = arrayListOf(grades.a, grades.b, grades.c, grades.d, grades.e, grades.f)
    }
}
