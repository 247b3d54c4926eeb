package app.kyc.survey

/** What the survey's adapters report to the screen that holds the answers. */
interface SurveyCallback {
    /** A question's answer changed: its chosen option ids ([selected]) or its typed text ([answerText]). */
    fun onAnswerChanged(questionId: String, selected: HashSet<String>?, answerText: String?)

    /** A chained drop-down's option was chosen; the question at [nextPosition] may depend on it. */
    fun onDropdownOptionSelected(questionId: String?, optionId: String, nextPosition: Int)

    /** A dependent question lost its options (and so its answer). */
    fun onQuestionCleared(questionId: String?)

    /** The dependent questions were cleared, before the list shows it. */
    fun onDependentsCleared()
}
