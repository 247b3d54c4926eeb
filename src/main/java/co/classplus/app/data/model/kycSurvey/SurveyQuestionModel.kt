package co.classplus.app.data.model.kycSurvey

import co.classplus.app.data.model.base.BaseResponseModel

/** One question of the org's survey as the server sends it; [answerText] holds a free-text answer as typed. */
class SurveyQuestionModel(
    val id: String? = null,
    val name: String? = null,
    val desc: String? = null,
    val type: String? = null,
    val parentId: String? = null,
    val isRequired: Boolean? = null,
    val placeholder: String? = null,
    var answerText: String? = null,
    var options: ArrayList<SurveyQuestionOptions> = arrayListOf()
)

/** An option of a question; [isSelected] is the person's choice. */
class SurveyQuestionOptions(val id: String? = null, val name: String? = null, var isSelected: Boolean = false)

/** A question's answer as the survey screen sends it: the chosen option ids, or the typed text. */
class SurveyAnswer(val questionId: String, val optionIds: List<String>?, val answerText: String?) {
    /**
     * Null and empty count alike. SurveyAnswer(q, emptyList(), "") is empty, but an answerText of
     * " " is not.
     */
    fun isEmpty() = optionIds.isNullOrEmpty() && answerText.isNullOrEmpty()
}

/**
 * data is null, not empty, when the answer leaves it out.
 */
class SurveyQuestionsResponse(val data: ArrayList<SurveyQuestionModel>? = null) : BaseResponseModel()

class SurveyOptionsResponse(val data: ArrayList<SurveyQuestionOptions>? = null) : BaseResponseModel()
