package co.classplus.app.data.model.antmedia

import co.classplus.app.data.model.base.BaseResponseModel

/** A poll of a live class: its question, options, the index of the right one and its time in seconds. */
class CreatedPollData(
    val pollId: String? = null,
    val question: String? = null,
    val kind: String? = null,
    val correctAnswer: Int? = null,
    val optionList: List<OptionData>? = null,
    val duration: Long? = null
)

/**
 * All parameters have defaults, so there is a no-arg constructor for Gson. A missing index reads
 * as 0, the first option, and isSelected stays null until set.
 */
class OptionData(val index: Int = 0, val text: String? = null, var isSelected: Boolean? = null)

/** A student's answer as it is sent: the option, its correctness (Constants.YesNoInvalid) and the seconds left. */
class PollSubmitOptionData(val index: Int, val pollId: String, val isCorrect: Int, val remainingSeconds: Int?)

/** A student's answer to one poll; selection and isCorrect are -1 for a poll not answered. */
class SelectedPollOption(val selection: Int?, val pollId: String?, val isCorrect: Int?)

/** The student's answers to the polls of a live class. */
class StudentPollResultsModel(val pollOptionsList: List<SelectedPollOption>? = null)

/** A live class: its stream (HLS unless streamingProtocol says DASH) and whether its polls take answers. */
class LiveClass(
    val id: Int = 0,
    val title: String? = null,
    val streamUrl: String? = null,
    val streamingProtocol: String? = null,
    val pollEnabled: Int? = null
)

/**
 * Gson leaves data null when the answer has none.
 */
class LiveClassResponse(val data: LiveClass? = null) : BaseResponseModel()

/** The class's current poll (none while there is none) and the student's answers to its polls. */
class LivePollData(val poll: CreatedPollData? = null, val results: StudentPollResultsModel? = null)

class LivePollResponse(val data: LivePollData? = null) : BaseResponseModel()
