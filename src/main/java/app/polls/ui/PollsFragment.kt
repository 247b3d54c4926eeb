/*
 * Shows a live-session poll in a fragment, using the activity-scoped LiveSessionViewModel for poll
 * data, timer events and leaderboard visibility. It renders the question, the options list, a
 * countdown and the result counts. When poll data arrives, showPoll sets up the layout and adapter
 * and submits the options sorted by index. Once that list is applied, restoreSelectionState either
 * shows results or restores the student's earlier answer. Option taps go through
 * handleOptionClick, which marks one selection and submits it along with the seconds left from the
 * latest tick. The resultsShown flag makes timer events be ignored once results are on screen, and
 * pollId and correctAnswerIndex are set during restore and read on later taps.
 */
package app.polls.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import co.classplus.app.data.model.antmedia.CreatedPollData
import co.classplus.app.data.model.antmedia.OptionData
import co.classplus.app.data.model.antmedia.PollSubmitOptionData
import co.classplus.app.data.model.antmedia.SelectedPollOption
import co.classplus.app.data.model.antmedia.StudentPollResultsModel
import co.jarvis.seth.R
import g8.LiveSessionViewModel
import utils.hideGone
import utils.isGreaterThan
import utils.isNo
import utils.isNotInvalid
import utils.isNotTrue
import utils.isTrue
import utils.isYes
import utils.makeVisible
import utils.toVisibleOrGone
import utils.toYesNoInvalid
import app.enums.Constants
import app.enums.dpToPixels
import co.jarvis.seth.databinding.PollsFragmentBinding
import v7.TimerEvent
import w7.PollActionHandler
import y7.PollOptionsAdapter

class PollsFragment : Fragment() {

    companion object {
        /**
         * Also passed to onPollDismissed to say which screen was dismissed.
         */
        val TAG = PollsFragment::class.java.simpleName
        fun newInstance() = PollsFragment()
    }

    private lateinit var liveSessionViewModel: LiveSessionViewModel
    private var binding: PollsFragmentBinding? = null
    /**
     * Created on first use and reused for every poll this fragment shows; row taps call back into
     * handleOptionClick.
     */
    private val optionsAdapter by lazy { PollOptionsAdapter(::handleOptionClick) }
    private var studentPollResults: StudentPollResultsModel? = null
    /**
     * -1 means no known correct answer, so no tapped position can match it; restoreSelectionState
     * replaces it with poll.correctAnswer, or -1 when that is null.
     */
    private var correctAnswerIndex: Int? = -1
    /**
     * Set by showPollResults and cleared by showPoll; while it is true, tick and finish events
     * return early so they don't overwrite the result text.
     */
    private var resultsShown: Boolean = false
    private var pollId: String = ""
    /**
     * Seconds left at the latest tick, sent with each submission; it stays -1 if a tap comes
     * before any tick.
     */
    private var remainingSeconds: Int? = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping the ViewModel to the activity means it is shared with anything else in the same
        // activity that uses it.
        liveSessionViewModel = ViewModelProvider(requireActivity())[LiveSessionViewModel::class.java]
        studentPollResults = liveSessionViewModel.getPollResults()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        binding = PollsFragmentBinding.inflate(inflater, container, false)
        setupClickListeners()
        return getBinding().root
    }

    private fun getBinding(): PollsFragmentBinding {
        // Throws if called before onCreateView has inflated the binding.
        return binding!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are bound to viewLifecycleOwner, so they stop delivering once this view is
        // destroyed.
        observeViewModel()
    }

    private fun setupClickListeners() {
        getBinding().closeBtn.setOnClickListener { onDismissClick(it) }
        getBinding().noPoll.makeVisible()
    }

    private fun observeViewModel() {

        liveSessionViewModel.getPollData().observe(viewLifecycleOwner) { pollData ->
            liveSessionViewModel.setHasPoll(pollData != null)

            if (pollData != null) {
                showPoll(pollData)
            } else {
                getBinding().noPoll.makeVisible()
                getBinding().mainLayout.hideGone()
            }
        }
        liveSessionViewModel.getLeaderboardVisibility().observe(viewLifecycleOwner) { isHidden ->
            if (isAdded) {
                // While options are hidden, header and background are left as they are.
                if (liveSessionViewModel.isOptionsHidden()) return@observe
                // Hidden means the close button, header and divider go away and the container gets
                // a plain white fill; otherwise they return with the rounded drawable.
                if (isHidden) {
                    getBinding().closeBtn.visibility = View.GONE
                    getBinding().headerTv.visibility = View.GONE
                    getBinding().headerDivider.visibility = View.GONE
                    // The drawable is cleared first so the solid color isn't drawn under the
                    // rounded shape.
                    getBinding().pollContainer.setBackgroundResource(0)
                    getBinding().pollContainer.setBackgroundColor(resources.getColor(R.color.white))
                } else {
                    getBinding().closeBtn.visibility = View.VISIBLE
                    getBinding().headerTv.visibility = View.VISIBLE
                    getBinding().headerDivider.visibility = View.VISIBLE
                    getBinding().pollContainer.setBackgroundResource(R.drawable.less_rounded_corners)
                }
            }
        }


        liveSessionViewModel.getTimerEvents().observe(viewLifecycleOwner) { event ->
            when (event) {
                is TimerEvent.Tick -> {
                    if(resultsShown) {
                        println("OnLeaderboard pollResultStatsExecuted")
                        return@observe
                    }
                    // Integer division drops the remainder, so 12,900 ms becomes 12; the label
                    // below uses timeLeftMillis instead.
                    remainingSeconds = (event.millisUntilFinished / 1000).toInt()
                    // Portrait and landscape use different timer views and colors; showPoll makes
                    // only the matching one visible.
                    if (liveSessionViewModel.isPortrait()) {
                        getBinding().timerTvPortrait.text =
                            getString(R.string.time_left_poll, event.timeLeftMillis / 1000)
                        getBinding().timerTvPortrait.setTextColor(
                            ContextCompat.getColor(requireContext(), R.color.color_0A1629)
                        )

                    } else {
                        getBinding().timerTv.text =
                            getString(R.string.time_left_poll, event.timeLeftMillis / 1000)
                        getBinding().timerTv.setTextColor(
                            ContextCompat.getColor(requireContext(), R.color.color_32A22A)
                        )
                    }
                }

                is TimerEvent.Finished -> {
                    // Once results are showing, a finish event must not replace the result text
                    // with "time over".
                    if(resultsShown) {
                        println("OnLeaderboard OnPollTimerFinished")
                        return@observe
                    }
                    showTimeOver()
                }
            }
        }
    }

    private fun handleOptionClick(option: OptionData) {
        // If polling isn't enabled, a tap dispatches a POLL action with the session id, turns
        // selection off and returns before updateSelectedOption.
        if (liveSessionViewModel.isPollEnabled().isNotTrue()) {
            liveSessionViewModel.getPollEventListener()?.dispatch(
                PollActionHandler.ActionType.POLL, liveSessionViewModel.getSessionId()
            )
            liveSessionViewModel.setPollSelectionEnabled(false)
            return
        } else
            if (!liveSessionViewModel.isLocked()) {
                // Each item's flag is set by comparing OptionData.index, while the number
                // submitted is the list position.
                optionsAdapter.currentList.forEachIndexed { index, value ->
                    value.isSelected = (value.index == option.index)
                    if (!optionsAdapter.isResultMode() && value.isSelected.isTrue()) {
                        // For example, with correctAnswerIndex 2, tapping the option at position 2
                        // gives true; with -1 it is always false.
                        val isCorrect = correctAnswerIndex != null && correctAnswerIndex == index
                        liveSessionViewModel.setSelectedPollOption(
                            SelectedPollOption(
                                index,
                                pollId,
                                isCorrect.toYesNoInvalid()
                            )
                        )
                        liveSessionViewModel.submitPollOption(
                            PollSubmitOptionData(
                                index,
                                pollId,
                                isCorrect.toYesNoInvalid(),
                                remainingSeconds
                            )
                        )
                    }
                }
                // isSelected was changed in place on the same list, so a full redraw is used to
                // show the new marks.
                optionsAdapter.notifyDataSetChanged()
            }
        liveSessionViewModel.updateSelectedOption(option)
    }

    private fun onDismissClick(view: View) {
        // The dismissal is reported even when detached; hiding the poll only happens while the
        // fragment is attached.
        liveSessionViewModel.onPollDismissed(TAG)
        if (!isAdded) return
        liveSessionViewModel.setPollVisible(false)
    }

    private fun setResultViewsVisibility(visibility: Int) {
        getBinding().resultsContainer.visibility = visibility
        getBinding().resultAnalysisLayout.visibility = visibility
        getBinding().resultCountsLayout.visibility = visibility
        getBinding().resultSummaryLayout.visibility = visibility
    }

    private fun showPollResults(poll: CreatedPollData) {
        resultsShown = true

        val isPortrait = liveSessionViewModel.isPortrait()
        // Result containers appear only in portrait.
        setResultViewsVisibility(isPortrait.toVisibleOrGone())

        // Outside student view, the timer text follows the adapter's selected answer, and the
        // selection is recorded unless the adapter is in result mode.
        if (!liveSessionViewModel.isStudentView()) {
            val timerText = if (isPortrait) getBinding().timerTvPortrait else getBinding().timerTv
            setTimerResultText(timerText, optionsAdapter.getSelectedAnswer())
            if (!optionsAdapter.isResultMode()) {
                liveSessionViewModel.setSelectedPollOption(
                    SelectedPollOption(
                        optionsAdapter.getSelectedIndex(),
                        pollId,
                        optionsAdapter.getSelectedAnswer()
                    )
                )
            }
        }

        var correctCount = 0
        var wrongCount = 0
        var notAttemptedCount = 0
        // Every entry in the results list is counted; only in student view does an entry whose
        // pollId matches (ignoring case) also mark the option and rewrite the timer text. Values
        // other than YES, NO or INVALID are counted nowhere.
        liveSessionViewModel.getPollResults()?.pollOptionsList?.forEach { pollOption ->
            if (liveSessionViewModel.isStudentView() && poll.pollId.toString().equals(
                    pollOption.pollId, ignoreCase = true
                )
            ) {
                markSelectedOption(poll, pollOption)
                val timerText = if (isPortrait) getBinding().timerTvPortrait else getBinding().timerTv
                setTimerResultText(timerText, pollOption.isCorrect)
                liveSessionViewModel.setPollAnswered(false)
            }
            when (pollOption.isCorrect) {
                Constants.YesNoInvalid.YES.value -> correctCount++
                Constants.YesNoInvalid.NO.value -> wrongCount++
                Constants.YesNoInvalid.INVALID.value -> notAttemptedCount++
            }
        }
        // Count labels are filled only in portrait, where they are visible.
        if (isPortrait) {
            getBinding().correctCountTv.text = correctCount.toString()
            getBinding().wrongCountTv.text = wrongCount.toString()
            getBinding().notAttemptedCountTv.text = notAttemptedCount.toString()
        }
        // With nothing counted, the result views are hidden even in portrait.
        if (correctCount == 0 && wrongCount == 0 && notAttemptedCount == 0) {
            setResultViewsVisibility(View.GONE)
        }
    }

    private fun setQuestionMargins(start: Int, top: Int) {
        // Assumes the question view's layout params support margins; they are changed on the
        // existing params object.
        val lytParams = getBinding().questionTv.layoutParams as ViewGroup.MarginLayoutParams
        lytParams.setMargins(start, top, 0, 0)
    }

    private fun showTimeOver() {
        val isPortrait = liveSessionViewModel.isPortrait()
        val timerText = if (isPortrait) getBinding().timerTvPortrait else getBinding().timerTv
        // Red when the adapter is in result mode, dark otherwise.
        timerText.text = getString(R.string.time_over_poll)
        timerText.setTextColor(
            ContextCompat.getColor(
                requireContext(),
                if (optionsAdapter.isResultMode()) R.color.color_FF4058 else R.color.color_0A1629
            )
        )
    }

    private fun setTimerResultText(view: TextView, answer: Int?) {
        // In result mode the answer is ignored and "time over" is shown instead.
        if (optionsAdapter.isResultMode()) {
            showTimeOver()
            return
        }
        println("OnLeaderboard setTimerTextResult")
        // answer holds a YesNoInvalid value; null or any other value reads as not attempted.
        view.text = when {
            answer.isYes() -> getString(R.string.you_got_the_correct_answer)
            answer.isNo() -> getString(R.string.you_got_the_wrong_answer)
            else -> getString(R.string.you_have_not_attempted_answer)
        }
        val color = ContextCompat.getColor(requireContext(), R.color.color_0A1629)
        view.setTextColor(color)
    }

    // Runs once the sorted options are submitted: shows results, or restores the student's earlier answer.
    private fun restoreSelectionState(poll: CreatedPollData) {
        // Stored here because later taps and submissions use it.
        pollId = poll.pollId.toString()
        // There are three cases: not answer mode shows results; answer mode without result mode
        // restores the earlier pick; anything else just hides the results.
        if (optionsAdapter.isAnswerMode().not()) {
            showPollResults(poll)
        } else if (optionsAdapter.isAnswerMode() && optionsAdapter.isResultMode().not()) {
            var selectedIndex: Int = -1
            correctAnswerIndex = poll.correctAnswer ?: -1
            if (liveSessionViewModel.isStudentView()) {
                // For a student, the saved entry matching this pollId marks the chosen option; if
                // several match, the last one sets selectedIndex.
                liveSessionViewModel.getPollResults()?.pollOptionsList?.forEach { pollOption ->
                    if (poll.pollId.toString().equals(pollOption.pollId, ignoreCase = true)) {
                        selectedIndex = pollOption.selection ?: -1
                        markSelectedOption(poll, pollOption)
                    }
                }
            }
            liveSessionViewModel.setPollAnswered(false)
            // The stored option carries -1 as its answer status, since correctness isn't shown
            // yet.
            liveSessionViewModel.setSelectedPollOption(
                SelectedPollOption(
                    selectedIndex,
                    pollId,
                    -1
                )
            )
            setResultViewsVisibility(View.GONE)
        } else {
            setResultViewsVisibility(View.GONE)
        }
    }

    private fun showPoll(poll: CreatedPollData) {
        // Cleared so timer events update the display again for the new poll.
        resultsShown = false

        val isPortrait = liveSessionViewModel.isPortrait()
        // Exactly one timer display is visible: the portrait layout or timerTv.
        getBinding().portraitTimerLayout.visibility = isPortrait.toVisibleOrGone()
        getBinding().timerTv.visibility = (!isPortrait).toVisibleOrGone()

        getBinding().noPoll.hideGone()
        getBinding().mainLayout.makeVisible()
        // Answer mode shows a prompt and an outlined question box with 15dp/16dp margins;
        // otherwise the result title, no background and zero margins.
        if (optionsAdapter.isAnswerMode()) {
            getBinding().pollTitleTv.text = getString(R.string.please_select_your_answer)

            getBinding().questionTv.background = ContextCompat.getDrawable(
                requireContext(), R.drawable.shape_rectangle_filled_white_outline_black_r16
            )
            setQuestionMargins(15.0f.dpToPixels(), 16.0f.dpToPixels())
        } else {
            getBinding().pollTitleTv.text = getString(R.string.poll_result)
            getBinding().questionTv.background = null
            setQuestionMargins(0.0f.dpToPixels(), 0.0f.dpToPixels())
        }
        // A null or blank question hides the question view.
        if (poll.question.isNullOrBlank()) {
            getBinding().questionTv.hideGone()
        } else {
            getBinding().questionTv.text =
                String.format(getString(R.string.question_str), poll.question)
            getBinding().questionTv.makeVisible()
        }

        getBinding().optionsRv.adapter = optionsAdapter

        // The adapter is configured before the list is submitted, so rows bind with these
        // settings.
        optionsAdapter.setQuestionKind(poll.kind.toString())
        optionsAdapter.setCorrectAnswer(poll.correctAnswer)
        optionsAdapter.setPollEnabled(liveSessionViewModel.isPollEnabled().isTrue())
        // restoreSelectionState runs only after the sorted list is applied, so
        // markSelectedOption's resubmission works on the new list; a null optionList submits null.
        optionsAdapter.submitList(poll.optionList?.sortedBy { it.index }) {
            restoreSelectionState(poll)
        }
    }

    /**
     * Lets the owner of this fragment turn taps on or off in the adapter.
     */
    fun setAnswerEnabled(enabled: Boolean) {
        optionsAdapter.setEnabled(enabled)
    }

    private fun markSelectedOption(poll: CreatedPollData, pollOption: SelectedPollOption) {
        // The sorted list holds the same OptionData objects, so setting isSelected changes them
        // everywhere. A selection is applied only if it is not invalid and is smaller than the
        // option count: with 4 options, selection 2 flags the third option and selection 4 is
        // skipped.
        poll.optionList?.sortedBy { it.index }?.let { options ->
            if (pollOption.selection.isNotInvalid() &&
                options.size.isGreaterThan(pollOption.selection ?: -1)
            ) {
                options[pollOption.selection ?: 0].isSelected = true
                // Resubmits the options, in index order as shown, after flagging the chosen item,
                // so the adapter redraws with the student's earlier answer marked.
                optionsAdapter.submitList(options)
            }
        }
    }
}
