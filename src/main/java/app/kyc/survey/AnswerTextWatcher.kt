package app.kyc.survey

import android.text.Editable
import android.text.TextWatcher
import co.classplus.app.data.model.kycSurvey.SurveyQuestionModel

/** Keeps a free-text question's typed answer in the question and reports it to the adapter's callback. */
class AnswerTextWatcher(
    private val question: SurveyQuestionModel,
    private val adapter: SurveyQuestionsAdapter
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        // A null Editable is stored as an empty answer.
        question.answerText = s?.toString().orEmpty()
        // A question without an id is not reported. Text answers send null for the selected
        // options.
        question.id?.let { adapter.callback.onAnswerChanged(it, null, question.answerText) }
    }
}
