/*
 * Backs a batch's overview screen with one LiveData per server call: details, cards, the two kinds
 * of live-session deletion, and archive status. Every call goes through request, which posts
 * loading at once and then success or error on the main thread. Its subscriptions are held in
 * disposables until onCleared. Role checks read the session JSON's "type". setBatchDetails must be
 * called before deleteLiveSession for the batch's zoomLiveCard to report on its own LiveData. The
 * text helpers format strings through the application context.
 */
package app.batch.timing

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.enums.Constants
import app.enums.DateUtils2
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.base.StudentBaseModel
import co.classplus.app.data.model.batch.list.BatchList
import co.classplus.app.data.model.batch.overview.Timing
import co.classplus.app.data.model.batch.settings.BatchOwner
import co.classplus.app.data.model.common.deeplink.ParamList
import co.classplus.app.data.model.days.Day
import co.classplus.app.data.model.login_signup_otp.OrganizationDetails
import co.classplus.app.data.model.notices.history.NoticeHistoryItem
import co.classplus.app.ui.base.UiState
import co.jarvis.seth.R
import com.google.gson.JsonObject
import data.ApiService
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import utils.isYes

/**
 * A batch's overview: the batch and its cards from the server (for its tutor, or for a student or a
 * parent's child), its archive state and live classes, and the texts the overview shows, all for
 * the signed-in user.
 */
class BatchDetailsViewModel(private val apiService: ApiService) : ViewModel() {

    /**
     * Cleared in onCleared, so no call posts to a LiveData after the ViewModel is gone.
     */
    private val disposables = CompositeDisposable()
    private val batchDetails = MutableLiveData<UiState<BatchList>>()
    private val batchCards = MutableLiveData<UiState<BatchList>>()
    private val deleteLiveSession = MutableLiveData<UiState<Any>>()
    private val deleteZoomSession = MutableLiveData<UiState<Any>>()
    private val archive = MutableLiveData<UiState<Int>>()
    private var batch: BatchList? = null

    fun getBatchDetailsLiveData(): LiveData<UiState<BatchList>> = batchDetails

    fun getBatchCardsLiveData(): LiveData<UiState<BatchList>> = batchCards

    fun getDeleteLiveSessionLiveData(): LiveData<UiState<Any>> = deleteLiveSession

    fun getDeleteZoomSessionLiveData(): LiveData<UiState<Any>> = deleteZoomSession

    fun getArchiveLiveData(): LiveData<UiState<Int>> = archive

    /**
     * Loading is set synchronously, so observers see it before any result. data maps the response
     * to the state's value, and a null from it still yields success.
     */
    private fun <T : Any, R> request(call: Observable<T>, state: MutableLiveData<UiState<R>>, data: (T) -> R?) {
        state.value = UiState.loading()
        disposables.add(
            call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ state.value = UiState.success(data(it)) }, { state.value = UiState.error(it) })
        )
    }

    fun fetchTutorBatchDetails(batchCode: String?) {
        // Both calls run together, and each result reaches its own LiveData independently.
        request(apiService.getBatchDetails(apiService.authToken, batchCode), batchDetails) { it.data }
        request(apiService.getBatchCards(apiService.authToken, batchCode), batchCards) { it.data }
    }

    /** The batch of the signed-in student, or of the parent's chosen child. */
    fun fetchStudentBatchDetails(batchCode: String?) {
        // For a parent, this uses selectedStudentId unless it is -1, then the first child's
        // studentId from the session's "children", else -1. For anyone else it uses the session's
        // "id" or -1. A -1 is sent to the server as it is.
        val studentId = if (isParent()) apiService.selectedStudentId.takeIf { it != -1 }
            ?: apiService.session?.getAsJsonArray("children")?.firstOrNull()?.asJsonObject?.get("studentId")?.asInt ?: -1
        else apiService.session?.get("id")?.asInt ?: -1
        request(apiService.getStudentBatchDetails(apiService.authToken, studentId, batchCode), batchDetails) { it.data }
        request(apiService.getStudentBatchCards(apiService.authToken, studentId, batchCode), batchCards) { it.data }
    }

    fun setBatchDetails(batch: BatchList?) {
        this.batch = batch
    }

    /** Cancels the card's live class: by the session id of its deeplink on the new live stack, else by its own id. */
    fun deleteLiveSession(paramList: ParamList?, liveCard: BatchList.LiveCard) {
        // With the flag at 1, the deeplink's sessionId is used, which is null when paramList is
        // null. Otherwise the card's liveSessionId is turned into text.
        val sessionId = if (apiService.getNewLiveStackFlag() == 1) paramList?.sessionId else liveCard.liveSessionId?.toString()
        // Identity comparison: only the very object held as the batch's zoomLiveCard reports to
        // deleteZoomSession. A null batch sends everything to deleteLiveSession.
        val state = if (liveCard === batch?.zoomLiveCard) deleteZoomSession else deleteLiveSession
        request(apiService.deleteLiveSession(apiService.authToken, sessionId), state) { it }
    }

    fun updateArchiveStatus(batchCode: String?, isArchive: Int, isForce: Int) {
        val body = JsonObject().apply {
            addProperty("batchCode", batchCode)
            addProperty("isArchive", isArchive)
            addProperty("isForcefully", isForce)
        }
        // The success value is the isArchive that the server returns inside "data", or null when
        // it is absent.
        request(apiService.updateArchiveStatus(apiService.authToken, body), archive) { it["data"]?.asJsonObject?.get("isArchive")?.asInt }
    }

    fun getDataManager() = apiService

    fun getOrganizationDetails(): OrganizationDetails? = apiService.orgDetails

    /**
     * Null without a session, so every role check below is then false.
     */
    private fun role() = apiService.session?.get("type")?.asInt

    fun isStudent() = role() == Constants.UserRole.STUDENT.value

    fun isParent() = role() == Constants.UserRole.PARENT.value

    fun isTutor() = role() == Constants.UserRole.TUTOR.value

    fun isOfflineClassMode() = getOrganizationDetails()?.isOfflineClassMode.isYes()

    fun isOwner(ownerId: Int) = ownerId == apiService.userId

    /** Faculty accounts don't add faculty. */
    fun shouldHideAddFaculty() = apiService.session?.get("premiumType")?.asString == "faculty"

    fun getPermissionRequests(permission: String) = arrayOf(permission)

    /**
     * Uses the application context, so it works without an Activity.
     */
    private fun string(resId: Int, vararg args: Any) = ClassplusApplication.appContext.getString(resId, *args)

    /** Up to the first three names, and how many more the batch has. */
    private fun names(names: List<String>, total: Int): CharSequence {
        val shown = names.take(3).joinToString(", ")
        // With names A, B, C, D and a total of 10, this gives "A, B, C" and 7 more. With exactly
        // three names and a total of 3, it gives only "A, B, C".
        return if (total > names.size.coerceAtMost(3)) string(R.string.names_and_x_more, shown, total - names.size.coerceAtMost(3)) else shown
    }

    fun getStudentsText(students: ArrayList<StudentBaseModel>, totalStudents: Int) = names(students.map { it.name }, totalStudents)

    fun getFacultiesText(faculties: ArrayList<BatchOwner>, count: Int) = names(faculties.map { it.name }, count)

    fun getAttendanceText(present: Int, absent: Int): CharSequence = string(R.string.present_absent, present, absent)

    /**
     * createdAt must match the ISO UTC pattern with milliseconds; orEmpty turns a null result into
     * an empty text.
     */
    fun getNoticeDateText(item: NoticeHistoryItem): CharSequence =
        DateUtils2.convertDateFormat(item.createdAt, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", DateUtils2.FORMAT_DATE).orEmpty()

    /** The days of the week the timings fall on, once each, from Sunday. */
    fun getTimingDays(timings: ArrayList<Timing>) = ArrayList(timings.map { it.day }.distinct().sorted().map { Day(it) })

    override fun onCleared() {
        disposables.clear()
    }
}
