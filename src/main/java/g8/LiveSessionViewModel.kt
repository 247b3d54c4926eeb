/*
 * join loads the class and, only once that succeeds, its poll. That response and each answer's
 * response go through showPoll, so pollData and pollResults change only on server replies. Every
 * call runs through request, which works on the IO scheduler, delivers on the main thread and
 * keeps the subscription until onCleared, which also stops the countdown. The countdown posts Tick
 * and Finished on timerEvents and sets timeOver, which isLocked reports. Screens read the state as
 * LiveData and change it through the setters.
 */
package g8

import analytics.Analytics
import android.app.Application
import android.content.res.Configuration
import android.os.CountDownTimer
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.enums.Constants
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.antmedia.CreatedPollData
import co.classplus.app.data.model.antmedia.LiveClass
import co.classplus.app.data.model.antmedia.LivePollData
import co.classplus.app.data.model.antmedia.LivePollResponse
import co.classplus.app.data.model.antmedia.OptionData
import co.classplus.app.data.model.antmedia.PollSubmitOptionData
import co.classplus.app.data.model.antmedia.SelectedPollOption
import co.classplus.app.data.model.antmedia.StudentPollResultsModel
import co.classplus.app.data.network.retrofit.RetrofitException
import co.classplus.app.ui.base.UiState
import i8.ApiException
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import utils.isYes
import v7.TimerEvent
import w7.PollActionHandler

/**
 * A live session's state, shared by its activity (live.player.LiveSessionActivity) and its polls
 * panel (app.polls.ui.PollsFragment): the class, its current poll with the countdown, and the
 * student's answers to its polls as the server holds them.
 */
class LiveSessionViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast throws unless the Application is a ClassplusApplication.
     */
    private val apiService = (application as ClassplusApplication).apiService
    private val disposables = CompositeDisposable()
    private val liveClass = MutableLiveData<UiState<LiveClass>>()
    private val pollData = MutableLiveData<CreatedPollData?>()
    private val timerEvents = MutableLiveData<TimerEvent>()
    private val leaderboardVisibility = MutableLiveData(false)
    private val pollVisible = MutableLiveData(true)
    private val hasPoll = MutableLiveData(false)
    private val pollSelectionEnabled = MutableLiveData(true)
    private var pollResults: StudentPollResultsModel? = null
    private var pollEventListener: PollActionHandler? = null
    private var selectedPollOption: SelectedPollOption? = null
    private var selectedOption: OptionData? = null
    private var pollAnswered = false
    private var timer: CountDownTimer? = null
    private var timeOver = false
    private var sessionId = ""

    fun liveClassState(): LiveData<UiState<LiveClass>> = liveClass

    fun pollVisibility(): LiveData<Boolean> = pollVisible

    fun hasPollState(): LiveData<Boolean> = hasPoll

    fun pollSelectionState(): LiveData<Boolean> = pollSelectionEnabled

    /** Loads the class, then its poll, once for the session. */
    fun join(sessionId: String) {
        // The ViewModel outlives a rotation, so when the recreated activity calls join with the
        // same id, nothing is loaded again.
        if (this.sessionId == sessionId) return
        this.sessionId = sessionId
        liveClass.value = UiState.loading()
        // The poll is only requested from the success branch, so a class that fails to load never
        // asks for one.
        request(apiService.getLiveClass(apiService.authToken, sessionId), {
            liveClass.value = UiState.success(it.data)
            request(apiService.getLivePoll(apiService.authToken, sessionId), ::showPoll)
        }, { liveClass.value = UiState.error(it) })
    }

    /**
     * Retrofit failures reach onError wrapped in ApiException; the default onError drops errors,
     * so a failed poll load or answer leaves the state as it was.
     */
    private fun <T> request(call: Observable<T>, onSuccess: (T) -> Unit, onError: (Throwable) -> Unit = {}) {
        disposables.add(
            call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(onSuccess) { onError(if (it is RetrofitException) ApiException(it) else it) }
        )
    }

    /** The server's poll and results; a new poll starts its countdown, open for answers. */
    private fun showPoll(response: LivePollResponse) {
        // An empty response counts as no poll and no results, so pollData becomes null.
        val data = response.data ?: LivePollData()
        pollResults = data.results
        val poll = data.poll
        // Only a poll id other than the shown one restarts the countdown and reopens answers. With
        // poll 7 shown, a reply for 7, e.g. after answering, keeps the timer running, while a
        // reply for 8 starts poll 8's duration.
        if (poll != null && poll.pollId != pollData.value?.pollId) {
            setPollSelectionEnabled(true)
            // A missing duration starts a zero countdown, which finishes at once and locks
            // answers.
            startCountdown(poll.duration ?: 0)
        }
        // Assigned after the id check, which needs the previous poll.
        pollData.value = poll
    }

    private fun startCountdown(seconds: Long) {
        // Stops the old countdown so two timers never post to timerEvents.
        timer?.cancel()
        timeOver = false
        timer = object : CountDownTimer(seconds * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // The second value rounds up to whole seconds: 2300 ms left gives 3000, and 2000
                // gives 2000.
                timerEvents.value = TimerEvent.Tick(millisUntilFinished, (millisUntilFinished + 999) / 1000 * 1000)
            }

            override fun onFinish() {
                timeOver = true
                timerEvents.value = TimerEvent.Finished
            }
        }.start()
    }

    fun getPollData(): LiveData<CreatedPollData?> = pollData

    fun getTimerEvents(): LiveData<TimerEvent> = timerEvents

    fun getLeaderboardVisibility(): LiveData<Boolean> = leaderboardVisibility

    fun getPollResults() = pollResults

    fun getSessionId() = sessionId

    /**
     * Null until the class has loaded, or when it has no pollEnabled value.
     */
    fun isPollEnabled(): Boolean? = liveClass.value?.data?.pollEnabled?.let { isYes(it) }

    /** Answers close when the poll's time is over. */
    fun isLocked() = timeOver

    fun isOptionsHidden() = false

    fun isPortrait() = getApplication<Application>().resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE

    /**
     * A missing session or type entry makes this false.
     */
    fun isStudentView() = apiService.session?.get("type")?.asInt == Constants.UserRole.STUDENT.value

    fun getPollEventListener() = pollEventListener

    fun setPollEventListener(listener: PollActionHandler?) {
        pollEventListener = listener
    }

    /** Sends the student's answer; once the server has stored it, answering closes and the poll shows its results. */
    fun submitPollOption(answer: PollSubmitOptionData) {
        // Set before sending, so it stays true if the submission fails.
        pollAnswered = true
        request(apiService.submitPollAnswer(apiService.authToken, answer.pollId, answer), {
            // Answering closes only on success; a failed submission leaves the options open.
            setPollSelectionEnabled(false)
            showPoll(it)
        })
    }

    fun setSelectedPollOption(option: SelectedPollOption) {
        selectedPollOption = option
    }

    fun updateSelectedOption(option: OptionData) {
        selectedOption = option
    }

    fun setPollAnswered(answered: Boolean) {
        pollAnswered = answered
    }

    fun setHasPoll(has: Boolean) {
        hasPoll.value = has
    }

    fun setPollVisible(visible: Boolean) {
        pollVisible.value = visible
    }

    fun setPollSelectionEnabled(enabled: Boolean) {
        pollSelectionEnabled.value = enabled
    }

    /** The panel of that tag was closed: reported to analytics. */
    fun onPollDismissed(tag: String) {
        Analytics.track("live_panel_dismissed", hashMapOf("panel" to tag, "session_id" to sessionId), getApplication())
    }

    override fun onCleared() {
        timer?.cancel()
        disposables.clear()
    }
}
