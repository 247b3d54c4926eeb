package data

import android.content.Context
import android.content.SharedPreferences
import app.enums.Constants
import co.classplus.app.data.network.retrofit.RxErrorHandlingCallAdapterFactory
import co.jarvis.seth.R
import co.classplus.app.data.model.login_signup_otp.OrganizationDetails
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.reactivex.Observable
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * What the app calls for server data ([ApiEndpoints], through Retrofit) and for the signed-in
 * user's prefs. The server's base URL is the setting [KEY_BASE_URL], else R.string.api_base_url.
 */
open class ApiService private constructor(
    private val prefs: SharedPreferences,
    endpoints: ApiEndpoints
) : ApiEndpoints by endpoints {

    /**
     * Reads the "app_prefs" file, private to the app. Prefs are opened before Retrofit is built
     * because the base URL is read from them.
     */
    constructor(context: Context) : this(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE), context)

    /**
     * The base URL is read only once, here. A later change to KEY_BASE_URL takes effect only for a
     * new ApiService. Without that setting, R.string.api_base_url is used.
     */
    private constructor(prefs: SharedPreferences, context: Context) :
        this(prefs, Retrofit.Builder()
            .baseUrl(prefs.getString(KEY_BASE_URL, null) ?: context.getString(R.string.api_base_url))
            .addCallAdapterFactory(RxErrorHandlingCallAdapterFactory())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiEndpoints::class.java))

    /** The signed-in session as the server answered it at sign-in: token, user and role details. */
    val session: JsonObject?
        get() = prefs.getString(KEY_SESSION, null)?.let { JsonParser.parseString(it).asJsonObject }

    /**
     * Null when no session is saved or the session has no "token".
     */
    val authToken: String?
        get() = session?.get("token")?.asString

    /**
     * True only when the saved session carries a token. A session saved without one counts as
     * signed out.
     */
    fun hasSession(): Boolean = authToken != null

    /**
     * Replaces the whole stored session. apply() writes to disk later, but the next read in this
     * process already sees the new value.
     */
    fun saveSession(session: JsonObject) {
        prefs.edit().putString(KEY_SESSION, session.toString()).apply()
    }

    /** The parent's child whose data the app shows; -1 for none chosen. */
    var selectedStudentId: Int
        get() = prefs.getInt(KEY_SELECTED_STUDENT, -1)
        set(value) = prefs.edit().putInt(KEY_SELECTED_STUDENT, value).apply()

    /** The org details as last saved. */
    var orgDetails: OrganizationDetails?
        get() = prefs.getString(KEY_ORG, null)?.let { Gson().fromJson(it, OrganizationDetails::class.java) }
        set(value) = prefs.edit().putString(KEY_ORG, Gson().toJson(value)).apply()

    var isWebSocketEnabled: Boolean
        get() = prefs.getBoolean(KEY_WEB_SOCKET, false)
        set(value) = prefs.edit().putBoolean(KEY_WEB_SOCKET, value).apply()

    var isWelcomeShown: Boolean
        get() = prefs.getBoolean(KEY_WELCOME, false)
        set(value) = prefs.edit().putBoolean(KEY_WELCOME, value).apply()

    // The APK self-update prompt: whether it was shown (the person allowed updates) and when.

    fun setApkPromptShown(shown: Boolean) = prefs.edit().putBoolean(KEY_APK_PROMPT_SHOWN, shown).apply()

    fun setApkPromptTime(time: Long) = prefs.edit().putLong(KEY_APK_PROMPT_TIME, time).apply()

    val apkPromptTime: Long
        get() = prefs.getLong(KEY_APK_PROMPT_TIME, 0)

    /**
     * False until setApkPromptShown(true) is called.
     */
    fun isApkUpdateAllowed() = prefs.getBoolean(KEY_APK_PROMPT_SHOWN, false)

    val savedApkVersion: String?
        get() = orgDetails?.latestApkVersion

    val savedApkUrl: String?
        get() = orgDetails?.apkURL

    // Notification settings (settings.presenter.SettingsPresenter): the signed-in user's id and role,
    // this device's push token ("deviceToken") and the user's settings ("settings": "email", "sms" and
    // "isGroupStudyEnabled", each 1 or 0), as the saved session holds them; a change is saved there.

    val userId: Int
        get() = session?.get("id")?.asInt ?: -1

    /**
     * -1 when there is no session or it has no "type".
     */
    val userType: Int
        get() = session?.get("type")?.asInt ?: -1

    val deviceToken: String?
        get() = session?.get("deviceToken")?.asString

    /** Whether this device gets the user's notifications: it has a push token, until it is removed. */
    var isDeviceRegistered: Boolean
        get() = session?.get("isDeviceRegistered")?.asBoolean ?: (deviceToken != null)
        set(value) = editSession { it.addProperty("isDeviceRegistered", value) }

    /**
     * Only YES counts as enabled. A missing setting reads as NO.
     */
    var isEmailEnabled: Boolean
        get() = setting("email") == Constants.YesNoInvalid.YES.value
        set(value) = setEmailSetting(if (value) Constants.YesNoInvalid.YES.value else Constants.YesNoInvalid.NO.value)

    /**
     * Like every setter below, this does nothing without a saved session, so the value is dropped.
     */
    fun setEmailSetting(value: Int) = editSession { settings(it).addProperty("email", value) }

    val smsSetting: Int
        get() = setting("sms")

    fun setSmsSetting(value: Int) = editSession { settings(it).addProperty("sms", value) }

    val groupStudySetting: Int
        get() = setting("isGroupStudyEnabled")

    fun setGroupStudySetting(value: Int) = editSession { settings(it).addProperty("isGroupStudyEnabled", value) }

    fun updateSettings(userId: Int, params: JsonObject) = updateSettings(authToken, userId, params)

    fun removeDeviceApi(userId: Int, params: JsonObject) = removeDeviceApi(authToken, userId, params)

    /**
     * A missing session, "settings" object or key reads as NO.
     */
    private fun setting(key: String): Int =
        session?.getAsJsonObject("settings")?.get(key)?.asInt ?: Constants.YesNoInvalid.NO.value

    /**
     * Adds an empty "settings" object when there is none, so the first setter has somewhere to
     * write.
     */
    private fun settings(session: JsonObject): JsonObject =
        session.getAsJsonObject("settings") ?: JsonObject().also { session.add("settings", it) }

    /**
     * session parses a fresh copy on each read, so an edit only lasts because saveSession writes
     * that copy back.
     */
    private fun editSession(edit: (JsonObject) -> Unit) {
        session?.let { edit(it); saveSession(it) }
    }
    // Batch details: whether the org runs live classes on the new stack.

    fun getNewLiveStackFlag(): Int = session?.get("newLiveStack")?.asInt ?: 0
    // The course overview's prefs and the signed-in user's details it reads

    /** The signed-in user's role (Constants.UserRole). */
    val loggedInUserType: Int?
        get() = session?.get("type")?.asInt

    /** Whether the upcoming live cards count down to their start (a user flag, 1 for yes). */
    fun getShowCountDownTimer(): Int? = session?.get("showCountDownTimer")?.takeUnless { it.isJsonNull }?.asInt

    /**
     * Null when the key is absent or holds a JSON null.
     */
    val agoraEnabled: Int?
        get() = session?.get("agoraEnabled")?.takeUnless { it.isJsonNull }?.asInt

    /**
     * Uses the system resources, so this is the full display width in pixels, not this window's
     * width.
     */
    fun getDeviceWidth(): Int? = android.content.res.Resources.getSystem().displayMetrics.widthPixels

    /** How many times the signed-in user has opened the course. */
    fun getCourseViewCount(courseId: Int) = prefs.getInt(KEY_COURSE_VIEWS + courseId, 0)

    /**
     * One key per course: course 42 is stored under "course_views_42".
     */
    fun setCourseViewCount(courseId: Int, count: Int) = prefs.edit().putInt(KEY_COURSE_VIEWS + courseId, count).apply()

    /** The best coupon of the course last opened, as JSON. */
    fun setCourseMaxCoupon(json: String) = prefs.edit().putString(KEY_COURSE_MAX_COUPON, json).apply()

    // Attendance: the batch whose attendance the tutor last opened.

    var selectedBatchId: Int
        get() = prefs.getInt("selected_batch_id", -1)
        set(value) = prefs.edit().putInt("selected_batch_id", value).apply()

    // Content list and folders. A change is sent at once and the content lists read after it,
    // so a list loaded right after a change shows it.
    private var contentChange: io.reactivex.Completable = io.reactivex.Completable.complete()

    /**
     * Each change runs after the ones before it. A failure is swallowed so it blocks neither later
     * changes nor reads. cache() runs the chain once and lets readers wait on it without sending
     * it again. Subscribing here starts it at once on the io scheduler.
     */
    private fun changeContent(call: Observable<*>) {
        contentChange = contentChange.andThen(call.ignoreElements().onErrorComplete()).cache()
        contentChange.subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe()
    }

    /**
     * A read waits only for changes queued before the read was built. Later changes are not
     * awaited.
     */
    private fun <T> afterChanges(call: Observable<T>): Observable<T> = contentChange.andThen(call)

    val allContent: Observable<List<co.classplus.app.data.model.freeresources.FolderModel>>
        get() = afterChanges(getFolders(authToken)).map { it.data }

    fun searchContent(folderName: String?): Observable<List<content.ContentItem>> =
        afterChanges(searchContent(authToken, folderName)).map { it.data }

    fun getContentByFolder(folderId: Int): Observable<List<content.ContentItem>> =
        afterChanges(getContentByFolder(authToken, folderId)).map { it.data }

    fun getCourseContent(courseId: Int, isFree: Int): Observable<List<content.ContentItem>> =
        afterChanges(getCourseContent(authToken, courseId, isFree)).map { it.data }

    /**
     * Unlike the reads above, this returns the whole response, not its data.
     */
    fun getOfflineContent() = afterChanges(getOfflineContent(authToken))

    fun deleteContent(contentId: String) = changeContent(deleteContent(authToken, contentId))

    fun removeContent(contentId: Int) = changeContent(removeFolder(authToken, contentId))

    fun updateStatus(contentId: Int, lastModified: String, status: Int) = changeContent(updateStatus(authToken, contentId,
        JsonObject().apply { addProperty("lastModified", lastModified); addProperty("isNew", status) }))

    companion object {
        // Renaming any key makes values already saved under the old name unreadable.
        const val KEY_COURSE_VIEWS = "course_views_"
        const val KEY_COURSE_MAX_COUPON = "course_max_coupon"
        const val PREFS = "app_prefs"
        const val KEY_BASE_URL = "api_base_url"
        const val KEY_SESSION = "session"
        const val KEY_SELECTED_STUDENT = "selected_student_id"
        const val KEY_ORG = "org_details"
        const val KEY_WEB_SOCKET = "web_socket_enabled"
        const val KEY_WELCOME = "welcome_shown"
        const val KEY_APK_PROMPT_SHOWN = "apk_prompt_shown"
        const val KEY_APK_PROMPT_TIME = "apk_prompt_time"
    }
}
