/*
 * Robolectric checks of the survey screen that a faculty account of the survey org is sent to.
 * openSurvey waits until home's survey state succeeds, builds the activity from the intent home
 * started and waits for the question list's adapter. Rows are reached through the list's view
 * holders and their bindings. Options are reached through each row's nested options list, and
 * drop-down labels through the spinner's adapter, with the hint included. Answers are read from
 * the activity's answers map, keyed by question id, and the submission from the stub server's
 * stored data.
 */
package app.kyc.survey

import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.classplus.app.TestClassplusApplication
import co.classplus.app.TestClassplusApplication.Companion.await
import co.classplus.app.TestClassplusApplication.Companion.openHome
import co.classplus.app.data.model.kycSurvey.SurveyQuestionModel
import co.classplus.app.data.model.kycSurvey.SurveyQuestionOptions
import co.jarvis.seth.R
import co.jarvis.seth.databinding.OptionRadioBinding
import co.jarvis.seth.databinding.QuestionItemBinding
import core.LoadingState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The tall screen lets the list lay out all six question rows at once. A row that is not laid out
 * has no view holder, so row would fail its cast.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SurveyActivityTest {
    private val app = RuntimeEnvironment.getApplication() as TestClassplusApplication

    /** Signed in as the faculty of the survey org (seed), home opens the survey with its questions. */
    private fun openSurvey(): SurveyActivity {
        val home = openHome("9000000005")
        // Home has to finish loading the survey before it starts the survey activity, so the
        // started intent is read only after SUCCESS.
        await { home.viewModel.surveyState().value?.status == LoadingState.SUCCESS }
        val survey = Robolectric.buildActivity(SurveyActivity::class.java, shadowOf(home).nextStartedActivity).setup().get()
        await { survey.findViewById<RecyclerView>(R.id.questions_list).adapter != null }
        // Runs whatever the adapter posted while binding, so rows are in their final state before
        // any test reads them.
        settle()
        return survey
    }

    /**
     * idleFor advances the paused main looper's clock by one simulated second and runs every task
     * that falls due in that time, including delayed ones.
     */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    /**
     * The helper returns holders only for laid-out positions, which is why the screen is sized
     * tall.
     */
    private fun SurveyActivity.row(position: Int): QuestionItemBinding =
        (findViewById<RecyclerView>(R.id.questions_list).findViewHolderForAdapterPosition(position)
            as SurveyQuestionsAdapter.QuestionViewHolder).binding

    private fun QuestionItemBinding.option(position: Int): View = rvOptions.findViewHolderForAdapterPosition(position)!!.itemView

    private fun QuestionItemBinding.radio(position: Int) = OptionRadioBinding.bind(option(position)).rbOption

    /**
     * The labels include the hint row, so item 1 of the spinner is the first real option.
     */
    private fun QuestionItemBinding.labels() = (0 until spinner.adapter.count).map { spinner.adapter.getItem(it).toString() }

    /** A choice in a row's drop-down, as the person makes it, and the server's answer to it. */
    private fun SurveyActivity.choose(position: Int, item: Int) {
        // The spinner's selection callback is delivered through the looper, so settle runs it
        // first. The await then waits for the server call that the choice starts, and the last
        // settle lets the rows rebind with its answer.
        row(position).spinner.setSelection(item)
        settle()
        await { !isLoading() }
        settle()
    }

    @Test
    fun facultyOfTheSurveyOrgIsAskedEveryKindOfQuestion() {
        val survey = openSurvey()
        val rows = (0..5).map { survey.row(it) }
        assertEquals(listOf("Your full name*", "Highest qualification*", "Subjects you teach", "Years of teaching", "State*", "City*"),
            rows.map { it.tvName.text.toString() })
        // The star that marks a required question carries exactly one colour span; single throws
        // if it finds none or more than one.
        val star = (rows[0].tvName.text as Spanned).let { it.getSpans(0, it.length, ForegroundColorSpan::class.java).single() }
        assertEquals(survey.getColor(R.color.red3), star.foregroundColor)
        // A text question shows only its answer field; its drop-down and options list are both
        // gone.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(rows[0].etAnswer, rows[0].vDropdown, rows[0].rvOptions).map { it.visibility })
        assertEquals("Type your name", rows[0].etAnswer.hint)
        // The first options of rows 1 and 2 report different view types, 101 and 102. These match
        // the radios and chips that the later tests click.
        assertEquals(listOf(101, 102), listOf(rows[1], rows[2]).map { it.rvOptions.adapter!!.getItemViewType(0) })
        // The state drop-down lists the hint followed by the states, in the order they arrive.
        assertEquals(listOf("Pick your option", "Maharashtra", "Karnataka"), rows[4].labels())
        assertEquals(View.VISIBLE, rows[3].vDropdown.visibility)
        // the city depends on the state and shows once a state is chosen
        assertEquals(View.GONE, rows[5].llQuestions.visibility)
    }

    @Test
    fun aRowReboundForAnotherQuestionShowsAndRecordsThatQuestionOnly() {
        val survey = openSurvey()
        val list = survey.findViewById<RecyclerView>(R.id.questions_list)
        val adapter = list.adapter as SurveyQuestionsAdapter
        // Appending to questionsList without notifying the adapter leaves the on-screen rows
        // alone. The new questions at positions 6 and 7 are reached only through the detached
        // holder below.
        adapter.questionsList += SurveyQuestionModel("q7", "Your town", type = "input", answerText = "Nashik")
        adapter.questionsList += SurveyQuestionModel("q8", "Medium", type = "drop_down",
            options = arrayListOf(SurveyQuestionOptions("o81"), SurveyQuestionOptions("o82", "Hindi"), SurveyQuestionOptions("o83", "English")))
        // A holder made outside the layout and bound to several positions in turn checks that each
        // bind drops what the earlier bind set.
        val row = adapter.createViewHolder(list, 0)
        listOf(1, 0).forEach { adapter.bindViewHolder(row, it) }
        assertEquals(View.VISIBLE, row.binding.tvDesc.visibility)
        adapter.bindViewHolder(row, 6)
        row.binding.etAnswer.setText("Nashik Road")
        // The text watcher left over from binding position 0 must not write into question 0. Its
        // answerText stays null while question 6 receives the typed text.
        assertNull(adapter.questionsList[0].answerText)
        assertEquals("Nashik Road", adapter.questionsList[6].answerText)
        // The first option of q8 has no text, so its label comes out as an empty string instead of
        // being skipped.
        adapter.bindViewHolder(row, 7)
        // each option keeps its place, the one at index i at i + 1 after the hint
        assertEquals(listOf("Pick your option", "", "Hindi", "English"), row.binding.labels())
    }

    @Test
    fun singleChoiceOptionsActAsRadios() {
        val survey = openSurvey()
        survey.row(1).radio(0).performClick()
        settle()
        // Option 2 is tapped twice. A second tap on the chosen radio does not clear it, and the
        // earlier choice 0 ends up unchecked.
        survey.row(1).radio(2).performClick()
        settle()
        survey.row(1).radio(2).performClick()
        settle()
        assertEquals(listOf(false, false, true), (0..2).map { survey.row(1).radio(it).isChecked })
        // Only the last choice is kept, stored as a one-element list of option ids.
        assertEquals(listOf("o23"), survey.answers["q2"]!!.optionIds)
    }

    @Test
    fun multiSelectOptionsToggleAsChips() {
        val survey = openSurvey()
        survey.row(2).option(0).performClick()
        survey.row(2).option(2).performClick()
        // Both chips' ids are kept. They are compared as a set, so the order in which they were
        // tapped does not matter.
        assertEquals(setOf("o31", "o33"), survey.answers["q3"]!!.optionIds!!.toSet())
        // Selected chip 0 takes the primary colour, while unselected chip 1 keeps the plain text
        // colour.
        assertEquals(listOf(R.color.colorPrimary, R.color.color_3C4852).map { survey.getColor(it) },
            (0..1).map { (survey.row(2).option(it) as TextView).currentTextColor })
    }

    @Test
    fun aStateLoadsItsCitiesAndAnotherStateClearsTheChosenCity() {
        val survey = openSurvey()
        // Item 1 is the first state after the hint. Choosing it loads that state's cities into row
        // 5.
        survey.choose(4, 1)
        assertEquals(listOf("Pick your option", "Pune", "Mumbai"), survey.row(5).labels())
        survey.choose(5, 2)
        assertEquals(listOf("o62"), survey.answers["q6"]!!.optionIds)
        // Choosing another state removes the city answer from the map entirely instead of leaving
        // it empty.
        survey.choose(4, 2)
        assertEquals(listOf("Pick your option", "Bengaluru", "Mysuru"), survey.row(5).labels())
        assertNull(survey.answers["q6"])
    }

    @Test
    fun submittedAnswersAreStoredWithTheUser() {
        val survey = openSurvey()
        survey.row(0).etAnswer.setText("Kabir Singh")
        survey.row(1).radio(1).performClick()
        survey.findViewById<View>(R.id.submit_button).performClick()
        // Submitting ends with the activity finishing, and only after that is the stub server's
        // stored submission read.
        await { survey.isFinishing }
        val stored = app.server.data().getAsJsonArray("surveyAnswers").single().asJsonObject
        assertEquals(102, stored["userId"].asInt)
        // Only the two answered questions are sent, in question order. Text answers go as
        // answerText and choices as optionIds, so radio 1 is stored as o22.
        assertEquals("""[{"questionId":"q1","answerText":"Kabir Singh"},{"questionId":"q2","optionIds":["o22"]}]""",
            stored["answers"].toString())
    }

    @Test
    fun anAnswerClearedAgainIsReportedEmpty() {
        val survey = openSurvey()
        survey.row(0).etAnswer.setText("Kabir")
        survey.row(0).etAnswer.setText("")
        survey.row(2).option(1).performClick()
        survey.row(2).option(1).performClick()
        // Clearing keeps the entries. The text answer becomes an empty string, and the chip
        // toggled on and then off becomes an empty list, not null.
        assertEquals("", survey.answers["q1"]!!.answerText)
        assertEquals(emptyList<String>(), survey.answers["q3"]!!.optionIds)
    }
}
