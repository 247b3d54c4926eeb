package data

import co.classplus.app.data.model.base.BaseResponseModel
import co.classplus.app.data.model.batch.list.BatchResponse
import co.classplus.app.data.model.calsalor.CalsaLorModel
import co.classplus.app.data.model.common.deeplink.SurveyResponse
import co.classplus.app.data.model.drawer.DrawerOptionsResponse
import co.classplus.app.data.model.kycSurvey.SurveyOptionsResponse
import co.classplus.app.data.model.kycSurvey.SurveyQuestionsResponse
import co.classplus.app.data.model.login_signup_otp.OrgDetailsResponse
import co.classplus.app.data.model.studentprofile.Assignment.AssignmentsResponse
import co.classplus.app.data.model.studentprofile.UserProfileResponse
import co.classplus.app.data.model.studentprofile.batch.ProfileReportResponse
import co.classplus.app.data.model.studentprofile.performance.PerformanceResponseModel
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
// batch settings
import co.classplus.app.data.model.batch.settings.BatchSettingsModel
import co.classplus.app.data.model.batch.settings.SoldaNixOrderSettings
import co.classplus.app.data.model.batchV2.ArchiveBatchesResponse
import params.RequestParams
import retrofit2.http.HTTP
import retrofit2.http.PUT

/** The API server's endpoints, as Retrofit calls them; [ApiService] is what the app uses. */
interface ApiEndpoints {

    /** Sign-in stand-in: the user's details and token for a known mobile number. */
    @POST("users/login")
    fun login(@Body body: JsonObject): Observable<JsonObject>

    /** The signed-in user's record. */
    @GET("users/me")
    fun getUserInfo(@Header(TOKEN) token: String?): Observable<JsonObject>

    /** The drawer options for the signed-in user's role. */
    @GET("drawer-options")
    fun getDrawerOptions(@Header(TOKEN) token: String?): Observable<DrawerOptionsResponse>

    /** The signed-in user's organisation. */
    @GET("org/details")
    fun getOrgDetails(@Header(TOKEN) token: String?): Observable<OrgDetailsResponse>

    /** The org's survey, where it opens. */
    @GET("survey")
    fun getSurvey(@Header(TOKEN) token: String?): Observable<SurveyResponse>

    /** The signed-in tutor's dashboard, as the server computes it. */
    @GET("dashboard")
    fun getDashboard(@Header(TOKEN) token: String?): Observable<CalsaLorModel>
    // KYC survey (app.kyc.survey.SurveyActivity)

    /** The survey's questions, in order; a dependent question (parentId) comes without its options. */
    @GET("survey/{surveyId}/questions")
    fun getSurveyQuestions(@Header(TOKEN) token: String?, @Path("surveyId") surveyId: String?): Observable<SurveyQuestionsResponse>

    /** A dependent question's options for the option chosen in the question it depends on. */
    @GET("survey/{surveyId}/questions/{questionId}/options/{parentOptionId}")
    fun getSurveyOptions(
        @Header(TOKEN) token: String?,
        @Path("surveyId") surveyId: String?,
        @Path("questionId") questionId: String?,
        @Path("parentOptionId") parentOptionId: String
    ): Observable<SurveyOptionsResponse>

    /** The signed-in user's answers ({"answers": [{questionId, optionIds, answerText}]}). */
    @POST("survey/{surveyId}/answers")
    fun submitSurvey(@Header(TOKEN) token: String?, @Path("surveyId") surveyId: String?, @Body body: JsonObject): Observable<JsonObject>

    // Notification settings (settings.presenter.SettingsPresenter)

    /** Merges the sent settings ({"email"|"sms"|"isGroupStudyEnabled": 1 or 0}) into the user's. */
    @PATCH("users/{userId}/settings")
    fun updateSettings(@Header(TOKEN) token: String?, @Path("userId") userId: Int, @Body params: JsonObject): Observable<JsonObject>

    /** Registers this device's push token to the user, or removes it ({deviceToken, isRegistered}). */
    @POST("users/{userId}/device")
    fun removeDeviceApi(@Header(TOKEN) token: String?, @Path("userId") userId: Int, @Body params: JsonObject): Observable<JsonObject>
    /** The home feed's cards for the signed-in user (a parent's for the child [studentId]). */
    @GET("home/feed")
    fun getHomeFeed(@Header(TOKEN) token: String?, @Query("studentId") studentId: Int?): Observable<JsonObject>
    // Batch details (app.batch.timing.BatchDetailsFragment)

    /** A tutor's batch by its code: details, members and overview cards. */
    @GET("batches/{batchCode}")
    fun getBatchDetails(@Header(TOKEN) token: String?, @Path("batchCode") batchCode: String?): Observable<BatchResponse>

    /** The overview cards of a tutor's batch: live class, announcements, scoreboard. */
    @GET("batches/{batchCode}/cards")
    fun getBatchCards(@Header(TOKEN) token: String?, @Path("batchCode") batchCode: String?): Observable<BatchResponse>

    /** A student's batch by its code, for the student or the student's parent. */
    @GET("students/{studentId}/batches/{batchCode}")
    fun getStudentBatchDetails(@Header(TOKEN) token: String?, @Path("studentId") studentId: Int, @Path("batchCode") batchCode: String?): Observable<BatchResponse>

    @GET("students/{studentId}/batches/{batchCode}/cards")
    fun getStudentBatchCards(@Header(TOKEN) token: String?, @Path("studentId") studentId: Int, @Path("batchCode") batchCode: String?): Observable<BatchResponse>

    /** Archives or unarchives a batch ({batchCode, isArchive, isForcefully}); answers the batch's archive flag in "isArchive". */
    @POST("batches/archive")
    fun updateArchiveStatus(@Header(TOKEN) token: String?, @Body body: JsonObject): Observable<JsonObject>

    /** Cancels a scheduled live class. */
    @DELETE("live-sessions/{sessionId}")
    fun deleteLiveSession(@Header(TOKEN) token: String?, @Path("sessionId") sessionId: String?): Observable<BaseResponseModel>
    // Batch settings (batch.presenter.BatchPresenter): a batch's settings and the owner's changes to them

    @GET("batches/{batchCode}/settings")
    fun getBatchSettings(@Header(TOKEN) token: String?, @Path("batchCode") batchCode: String?): Observable<BatchSettingsModel>

    /** Archives or unarchives ({batchCode, isArchive, isForcefully}); unforced, it only tells what the change would reach. */
    @POST("batches/archive")
    fun archiveBatch(@Header(TOKEN) token: String?, @Body params: RequestParams): Observable<ArchiveBatchesResponse>

    @DELETE("batches/{batchCode}")
    fun deleteBatch(@Header(TOKEN) token: String?, @Path("batchCode") batchCode: String?): Observable<BaseResponseModel>

    /** Removes a co-owner ({coownerId}) from the batch. */
    @HTTP(method = "DELETE", path = "batches/{batchId}/coowners", hasBody = true)
    fun deleteCoowner(@Header(TOKEN) token: String?, @Path("batchId") batchId: Int, @Body params: RequestParams): Observable<BaseResponseModel>

    /** Sets co-owner permissions ({"<permission field>": 1 or 0}). */
    @PATCH("batches/{batchCode}/coowner-settings")
    fun updateCoownerPermission(@Header(TOKEN) token: String?, @Path("batchCode") batchCode: String?, @Body params: RequestParams): Observable<BaseResponseModel>

    /** Stores the batch's tabs in the order given ({tabs}). */
    @PUT("batches/{batchCode}/tabs")
    fun updateBatchTabs(@Header(TOKEN) token: String?, @Path("batchCode") batchCode: String?, @Body tabs: SoldaNixOrderSettings.SoldaNixBaseModel): Observable<SoldaNixOrderSettings>
    // User profile (co.classplus.app.ui.common.userprofile.UserProfileActivity and its tabs)

    /** A user's profile: the user, the tabs and info sections the signed-in user sees, and the batches. */
    @GET("users/{userId}/profile")
    fun getUserProfile(@Header(TOKEN) token: String?, @Path("userId") userId: Int): Observable<UserProfileResponse>

    /** A user's report of a type: 2, the batches; 3, the courses. */
    @GET("users/{userId}/reports/{type}")
    fun getProfileReport(@Header(TOKEN) token: String?, @Path("userId") userId: Int, @Path("type") type: Int): Observable<ProfileReportResponse>

    /** The student's tests with marks, filtered ({batchIds, courseIds, startDate, endDate, testTypes}). */
    @POST("users/{userId}/performance")
    fun getPerformance(@Header(TOKEN) token: String?, @Path("userId") userId: Int, @Body filters: JsonObject): Observable<PerformanceResponseModel>

    /** A page ({offset, limit}) of the student's assignments of a tab ({tabCategory}), filtered as the performance. */
    @POST("users/{userId}/assignments")
    fun getAssignments(@Header(TOKEN) token: String?, @Path("userId") userId: Int, @Body filters: JsonObject): Observable<AssignmentsResponse>

    // Edit profile form (co.classplus.app.ui.common.edituserprofile.EditUserProfile)

    /** Stores a profile section's field values ({sectionId, fields: {key: value}}) in the user's record. */
    @PATCH("users/{userId}/profile")
    fun updateUserProfile(@Header(TOKEN) token: String?, @Path("userId") userId: Int, @Body params: JsonObject): Observable<BaseResponseModel>

    /** Stores a document ({name, content}); answers its reference ({data: {url}}). */
    @POST("users/{userId}/documents")
    fun uploadDocument(@Header(TOKEN) token: String?, @Path("userId") userId: Int, @Body params: JsonObject): Observable<JsonObject>

    companion object {
        const val TOKEN = "x-access-token"
    }
}
