/*
 * Reads the signed-in session, kept as JSON by ApiService, and maps it to role-specific login
 * models. It fetches user, org and survey data over RxJava, publishes each as UiState LiveData,
 * and keeps the small flags of the update prompt. Most server calls go through request, which
 * posts loading, runs the call on the io scheduler, delivers on the main thread, and posts success
 * or error. All subscriptions share one CompositeDisposable that onCleared disposes. The user
 * fetch merges the returned fields back into the saved session, so later reads of currentUser and
 * currentRole see the server's values.
 */
package wh

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.enums.Constants
import app.updatedialog.UpdateDialogFragment
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.base.UserBaseModel
import co.classplus.app.data.model.common.deeplink.SurveyData
import co.classplus.app.data.model.login_signup_otp.GuestLoginDetails
import co.classplus.app.data.model.login_signup_otp.OrgDetailsResponse
import co.classplus.app.data.model.login_signup_otp.OrganizationDetails
import co.classplus.app.data.model.login_signup_otp.ParentLoginDetails
import co.classplus.app.data.model.login_signup_otp.StudentLoginDetails
import co.classplus.app.data.model.login_signup_otp.TutorLoginDetails
import co.classplus.app.data.network.retrofit.RetrofitException
import co.classplus.app.ui.base.UiState
import co.classplus.app.ui.common.offline.manager.OfflineManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import data.ApiService
import i8.ApiException
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import r7.AppStateFlows
import utils.isYes

/** The home screen's drawer: the signed-in session, its org and the server data the drawer shows. */
class DrawerViewModel(private val apiService: ApiService) : ViewModel() {

    private val gson = Gson()
    private val disposables = CompositeDisposable()
    private val userData = MutableLiveData<UiState<JsonObject>>()
    private val orgDetails = MutableLiveData<UiState<OrgDetailsResponse>>()
    private val survey = MutableLiveData<UiState<SurveyData>>()
    private val refresh = MutableLiveData<Boolean?>()
    private val forceUpdate = MutableLiveData<Boolean>()
    private val tcDialog = MutableLiveData<Boolean>()
    private var updateSheet: UpdateDialogFragment? = null
    private var isForceUpdate = false
    private var askedUnknownSources = false

    fun userDataState(): LiveData<UiState<JsonObject>> = userData

    fun orgDetailsState(): LiveData<UiState<OrgDetailsResponse>> = orgDetails

    fun surveyState(): LiveData<UiState<SurveyData>> = survey

    fun refreshTrigger(): LiveData<Boolean?> = refresh

    fun forceUpdateState(): MutableLiveData<Boolean> = forceUpdate

    /** True when the org asks a tutor to accept its terms and conditions. */
    fun tcDialogState(): LiveData<Boolean> = tcDialog

    /**
     * onSuccess runs before success is posted, so observers that react to success already see
     * anything it saved. A RetrofitException is wrapped in ApiException, and any other error
     * passes through as it is.
     */
    private fun <T> request(call: Observable<T>, state: MutableLiveData<UiState<T>>, onSuccess: (T) -> Unit = {}) {
        state.value = UiState.loading()
        disposables.add(
            call.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    onSuccess(it)
                    state.value = UiState.success(it)
                }, {
                    state.value = UiState.error(if (it is RetrofitException) ApiException(it) else it)
                })
        )
    }

    /* ---------------- Session ---------------- */

    private fun session(): JsonObject = apiService.session ?: JsonObject()

    /**
     * Gives -1 when the session has no type, or when no session is saved, since session() then
     * yields an empty object.
     */
    fun currentRole(): Int = session()["type"]?.asInt ?: -1

    fun loginMode(): Int =
        if (apiService.hasSession()) Constants.LoginMode.MODE_LOGGED_IN.type else Constants.LoginMode.MODE_LOGGED_OUT.type

    /**
     * Parses the whole session JSON each time. With no session, the model is built from an empty
     * object.
     */
    fun currentUser(): UserBaseModel = gson.fromJson(session(), UserBaseModel::class.java)

    fun isTutor() = currentRole() == Constants.UserRole.TUTOR.value

    fun isParent() = currentRole() == Constants.UserRole.PARENT.value

    /**
     * Parsed from the same session JSON, with user then replaced by a separately parsed
     * currentUser.
     */
    fun tutorDetails(): TutorLoginDetails? = gson.fromJson(session(), TutorLoginDetails::class.java).apply { user = currentUser() }

    fun studentDetails(): StudentLoginDetails? = StudentLoginDetails(currentUser())

    fun parentDetails(): ParentLoginDetails = gson.fromJson(session(), ParentLoginDetails::class.java).apply { user = currentUser() }

    fun guestDetails(): GuestLoginDetails? = GuestLoginDetails(currentUser())

    /** The chosen child, else the parent's first child; -1 for none. */
    fun selectedStudentId(): Int =
        apiService.selectedStudentId.takeIf { it != -1 } ?: parentDetails().children.firstOrNull()?.studentId ?: -1

    fun selectStudent(studentId: Int) {
        apiService.selectedStudentId = studentId
    }

    /**
     * Parses the session as parent details on every call.
     */
    fun hasLinkedStudent() = parentDetails().children.isNotEmpty()

    /** The picture of the latest profile the server sent, over the one saved at sign-in. */
    fun profileImageOverride(): String? = AppStateFlows.profileFlow().value?.get("imageUrl")?.asString

    fun shouldShowWelcome() = !apiService.isWelcomeShown

    fun markWelcomeShown() {
        apiService.isWelcomeShown = true
    }

    fun isOfflineSyncEnabled() = isYes(session()["isOfflineSyncEnabled"]?.asInt)

    fun startOfflineSync(offlineManager: OfflineManager?) {
        // Without a manager, nothing syncs. The id comes from the saved session.
        offlineManager?.sync(currentUser().id)
    }

    /* ---------------- Server data ---------------- */

    fun fetchUserInfo() = request(apiService.getUserInfo(apiService.authToken), userData) { response ->
        val user = response.getAsJsonObject("data")
        // Each top-level field of data overwrites the same key in the saved session, and keys the
        // response lacks are kept. For example, a session {type, name} and data {name, imageUrl}
        // becomes {type, the new name, imageUrl}.
        apiService.saveSession(session().apply { user.entrySet().forEach { add(it.key, it.value) } })
        // Also published to AppStateFlows, where profileImageOverride reads its imageUrl.
        AppStateFlows.updateProfile(user)
    }

    /**
     * Bypasses request: no state is posted, the error handler is empty, and the result goes only
     * to AppStateFlows.
     */
    fun fetchDrawerOptions() {
        disposables.add(
            apiService.getDrawerOptions(apiService.authToken)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ AppStateFlows.updateDrawer(it.data) }, { })
        )
    }

    fun fetchOrgDetails() = request(apiService.getOrgDetails(apiService.authToken), orgDetails)

    /**
     * Prefers the org details from the latest fetch when its state carries data. Otherwise it
     * falls back to those saved in ApiService.
     */
    fun orgDetails(): OrganizationDetails? =
        orgDetails.value?.data?.orgDetailsData?.organizationDetails ?: currentOrgDetails()

    fun currentOrgDetails(): OrganizationDetails? = apiService.orgDetails

    fun saveOrgDetails(organizationDetails: OrganizationDetails) {
        apiService.orgDetails = organizationDetails
    }

    fun refreshOrgSettings() {
        // The application-wide flag is set before the refresh signal, so observers of
        // refreshTrigger find it already set.
        ClassplusApplication.isOrgDetailsCached = true
        refresh.value = true
    }

    fun setWebSocketEnabled(enabled: Int) {
        apiService.isWebSocketEnabled = isYes(enabled)
    }

    /**
     * A response with no data still succeeds, carrying an empty SurveyData.
     */
    fun showSurvey() = request(apiService.getSurvey(apiService.authToken).map { it.data ?: SurveyData() }, survey)

    fun showTcAcceptedDialog() {
        tcDialog.value = true
    }

    /* ---------------- APK update ---------------- */

    fun prefs(): ApiService = apiService

    fun updateSheet(): UpdateDialogFragment? = updateSheet

    fun setUpdateSheet(sheet: UpdateDialogFragment?) {
        updateSheet = sheet
    }

    fun clearUpdateSheet() {
        updateSheet = null
    }

    fun setForceUpdate(forceUpdate: Boolean) {
        isForceUpdate = forceUpdate
    }

    /** The optional prompt comes back a day after it was closed. */
    fun shouldPromptApk() = System.currentTimeMillis() - apiService.apkPromptTime > DAY_MS

    /**
     * Follows the same day-long rule as shouldPromptApk. With the prompt closed at time t, both
     * turn true once more than 86,400,000 ms have passed since t.
     */
    fun canHandleUpdate() = shouldPromptApk()

    /** The unknown-sources sheet is offered once per screen. */
    fun shouldAskUnknownSources() = !askedUnknownSources.also { askedUnknownSources = true }

    fun storagePermissions(permission: String) = arrayOf(permission)

    override fun onCleared() {
        // Disposes every pending subscription, so no result is delivered to the LiveData after the
        // model is cleared.
        disposables.dispose()
    }

    class Factory(private val apiService: ApiService) : ViewModelProvider.Factory {
        /**
         * Builds a DrawerViewModel for whatever class is requested. The cast holds only when
         * DrawerViewModel is the class asked for.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = DrawerViewModel(apiService) as T
    }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms. The L makes it a Long, matching the millisecond
         * times it is compared with.
         */
        const val DAY_MS = 24 * 60 * 60 * 1000L
    }
}
