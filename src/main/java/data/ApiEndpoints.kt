package data

import co.classplus.app.data.model.attendance.GetAttendanceModel
import co.classplus.app.data.model.base.BaseResponseModel
import co.classplus.app.data.model.base.TestListResponse
import co.classplus.app.data.model.studentlist.StudentListModel
import co.classplus.app.data.model.tests.stats.BatchStatsResponse
import co.classplus.app.data.model.batch.list.BatchResponse
import co.classplus.app.data.model.calsalor.CalsaLorModel
import co.classplus.app.data.model.antmedia.LiveClassResponse
import co.classplus.app.data.model.antmedia.LivePollResponse
import co.classplus.app.data.model.antmedia.PollSubmitOptionData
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
import co.classplus.app.data.model.batch.settings.BatchSettingsModel
import co.classplus.app.data.model.batch.settings.SoldaNixOrderSettings
import co.classplus.app.data.model.batchV2.ArchiveBatchesResponse
import params.RequestParams
import retrofit2.http.HTTP
import retrofit2.http.PUT
import co.classplus.app.data.model.videostore.overview.GetOverviewModel
import co.classplus.app.data.model.videostore.overview.live.UpcomingLiveListModel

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

    /** A store course's overview, as the signed-in user sees it. */
    @GET("course/{courseId}/overview")
    fun getCourseOverview(@Header(TOKEN) token: String?, @Path("courseId") courseId: Int): Observable<GetOverviewModel>

    /** A page of a course's upcoming live classes, the signed-in tutor's own unless otherFaculty is 1. */
    @GET("course/{courseId}/live-classes")
    fun getUpcomingLiveClasses(
        @Header(TOKEN) token: String?, @Path("courseId") courseId: Int, @Query("offset") offset: Int,
        @Query("limit") limit: Int, @Query("otherFaculty") otherFaculty: Int
    ): Observable<UpcomingLiveListModel>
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

    /**
     * The student-side counterpart of getBatchCards: the overview cards of the batch with this
     * code, for the student studentId, in the same BatchResponse shape. Retrofit refuses a null
     * path value when the call is built, so batchCode must be set even though its type allows
     * null.
     */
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

    /**
     * Deletes the batch with this code. Like every call here, nothing is sent until the returned
     * Observable is subscribed, and each subscription sends the request again.
     */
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
    // The live class (live.player.LiveSessionActivity) and its polls (app.polls.ui.PollsFragment).

    /** A live class: its title, stream and whether its polls take answers. */
    @GET("live-classes/{id}")
    fun getLiveClass(@Header(TOKEN) token: String?, @Path("id") id: String): Observable<LiveClassResponse>

    /** The class's current poll as the signed-in student sees it, with the student's answers to its polls. */
    @GET("live-classes/{id}/poll")
    fun getLivePoll(@Header(TOKEN) token: String?, @Path("id") id: String): Observable<LivePollResponse>

    /** Stores the student's answer to a poll; answered like [getLivePoll]. */
    @POST("polls/{pollId}/answers")
    fun submitPollAnswer(
        @Header(TOKEN) token: String?,
        @Path("pollId") pollId: String,
        @Body answer: PollSubmitOptionData
    ): Observable<LivePollResponse>

    // Tests (app.tests.list, app.ui.teststats, app.ui.studentselect)

    /** A batch's tests, for its tutors, or for a student in it ([studentId]: the student's attempts). */
    @GET("batches/{batchCode}/tests")
    fun getBatchTests(@Header(TOKEN) token: String?, @Path("batchCode") batchCode: String?, @Query("studentId") studentId: Int?): Observable<TestListResponse>

    /** Records the signed-in student's attempt of a test. */
    @POST("tests/{batchTestId}/attempts")
    fun attemptTest(@Header(TOKEN) token: String?, @Path("batchTestId") batchTestId: Int): Observable<BaseResponseModel>

    /** A test's statistics, computed from its scores. */
    @GET("tests/{batchTestId}/stats")
    fun getTestStats(@Header(TOKEN) token: String?, @Path("batchTestId") batchTestId: Int): Observable<BatchStatsResponse>

    /** A page of a test's student marks, sorted by "name" or "scoredMarks" ("asc" or "desc"). */
    @GET("tests/{batchTestId}/students")
    fun getTestStudents(
        @Header(TOKEN) token: String?, @Path("batchTestId") batchTestId: Int, @Query("sortBy") sortBy: String?,
        @Query("sortOrder") sortOrder: String?, @Query("offset") offset: Int, @Query("limit") limit: Int
    ): Observable<BatchStatsResponse>

    /** A batch's students, for its tutors. */
    @GET("batches/{batchCode}/students")
    fun getBatchStudents(@Header(TOKEN) token: String?, @Path("batchCode") batchCode: String?): Observable<StudentListModel>
    // Attendance (attendance.AttendancePresenter): a batch's attendance by date and subject (classId)

    /** The batch's students as marked on the date (for the subject when classId is sent; the absent ones with absent 1), and the topic. */
    @GET("batches/{batchId}/attendance")
    fun getAttendanceHistory(
        @Header(TOKEN) token: String?,
        @Path("batchId") batchId: Int,
        @Query("date") date: String?,
        @Query("classId") classId: Int?,
        @Query("absent") absent: Int
    ): Observable<GetAttendanceModel>

    /** Marks the date's attendance ({attDate, classId?, students: [{studentId, isPresent}], sendSms, topicName}). */
    @POST("batches/{batchId}/attendance")
    fun markAttendance(@Header(TOKEN) token: String?, @Path("batchId") batchId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /** Changes the date's marked attendance: the students sent, the topic sent. */
    @PATCH("batches/{batchId}/attendance")
    fun updateAttendance(@Header(TOKEN) token: String?, @Path("batchId") batchId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    // Profile payments: a student's instalments for the payments tab, and a fee reminder

    @GET("users/{userId}/payments")
    fun getPayments(@Header(TOKEN) token: String?, @Path("userId") userId: Int, @Query("tabCategory") tabCategory: Int): Observable<co.classplus.app.data.model.studentprofile.payments.PaymentsResponseModel>

    /** Reminds the student of an instalment ({message}). */
    @POST("fee-records/{userFeeId}/instalments/{transactionId}/reminder")
    fun sendFeeReminder(@Header(TOKEN) token: String?, @Path("userFeeId") userFeeId: Int, @Path("transactionId") transactionId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    // Edit profile form (co.classplus.app.ui.common.edituserprofile.EditUserProfile)

    /** Stores a profile section's field values ({sectionId, fields: {key: value}}) in the user's record. */
    @PATCH("users/{userId}/profile")
    fun updateUserProfile(@Header(TOKEN) token: String?, @Path("userId") userId: Int, @Body params: JsonObject): Observable<BaseResponseModel>

    /** Stores a document ({name, content}); answers its reference ({data: {url}}). */
    @POST("users/{userId}/documents")
    fun uploadDocument(@Header(TOKEN) token: String?, @Path("userId") userId: Int, @Body params: JsonObject): Observable<JsonObject>

    // Course overview's live-class menu

    /** Deletes one of a course's live classes. */
    @DELETE("live-classes/{id}")
    fun deleteCourseLiveClass(@Header(TOKEN) token: String?, @Path("id") liveClassId: Int): Observable<JsonObject>
    // Content list, folders and notice attachments: the org's folders and their content items

    @GET("folders")
    fun getFolders(@Header(TOKEN) token: String?): Observable<co.classplus.app.data.model.freeresources.FolderListResponse>

    /** The content of the org's folders; with folderName, of that folder only. */
    @GET("content")
    fun searchContent(@Header(TOKEN) token: String?, @Query("folderName") folderName: String?): Observable<content.ContentListResponse>

    /** A course's content items; with isFree 1, its free ones only. */
    @GET("course/{courseId}/content")
    fun getCourseContent(@Header(TOKEN) token: String?, @Path("courseId") courseId: Int, @Query("isFree") isFree: Int): Observable<content.ContentListResponse>

    /**
     * The content items of one folder, found by its numeric id. They come in the same
     * ContentListResponse shape as searchContent and getCourseContent, so one list can show the
     * result of any of them.
     */
    @GET("folders/{folderId}/content")
    fun getContentByFolder(@Header(TOKEN) token: String?, @Path("folderId") folderId: Int): Observable<content.ContentListResponse>

    /** The content kept for offline use ("isOffline"). */
    @GET("content/offline")
    fun getOfflineContent(@Header(TOKEN) token: String?): Observable<content.ContentListResponse>

    /** The items of the folder (token) whose names hold fileName, and the folder to search next. */
    @GET("content/search")
    fun searchRemote(
        @Header(TOKEN) accessToken: String?, @Query("token") token: String, @Query("fileName") fileName: String,
        @Query("ignoreCase") ignoreCase: Boolean
    ): Observable<content.SearchContentResponse>

    /**
     * Here contentId is a String, while updateStatus sends an Int for the same
     * "content/{contentId}" segment. Retrofit URL-encodes the value, so a "/" in it stays inside
     * the one segment.
     */
    @DELETE("content/{contentId}")
    fun deleteContent(@Header(TOKEN) token: String?, @Path("contentId") contentId: String): Observable<BaseResponseModel>

    /**
     * Removes a folder by its numeric id, the same id getContentByFolder takes.
     */
    @DELETE("folders/{folderId}")
    fun removeFolder(@Header(TOKEN) token: String?, @Path("folderId") folderId: Int): Observable<BaseResponseModel>

    /** Writes the item's status, whether it is new to the user ({isNew, lastModified}). */
    @PATCH("content/{contentId}")
    fun updateStatus(@Header(TOKEN) token: String?, @Path("contentId") contentId: Int, @Body body: JsonObject): Observable<BaseResponseModel>
    // Course actions (app.course.overview): coupons, like, checkout, tutor actions, addresses

    /** The course's coupons for the signed-in user: the applied one first with its price, and the coupon label. */
    @GET("course/{courseId}/coupons")
    fun getCourseCoupons(@Header(TOKEN) token: String?, @Path("courseId") courseId: Int): Observable<co.classplus.app.data.model.videostore.overview.CourseCouponsModel>

    /** Applies the coupon of the code ({code}); answers its code and redeemId in "data". */
    @POST("course/{courseId}/coupons")
    fun applyCoupon(@Header(TOKEN) token: String?, @Path("courseId") courseId: Int, @Body body: JsonObject): Observable<JsonObject>

    /**
     * redeemId is the value applyCoupon answers in "data". Retrofit encodes it into the path, so
     * it must not be null.
     */
    @DELETE("course/{courseId}/coupons/{redeemId}")
    fun removeCoupon(@Header(TOKEN) token: String?, @Path("courseId") courseId: Int, @Path("redeemId") redeemId: String): Observable<BaseResponseModel>

    /** Likes ({liked: 1}) or unlikes ({liked: 0}) the course. */
    @POST("course/{courseId}/like")
    fun likeCourse(@Header(TOKEN) token: String?, @Path("courseId") courseId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /** Records a started checkout ({addressId}). */
    @POST("course/{courseId}/checkout")
    fun trackCheckout(@Header(TOKEN) token: String?, @Path("courseId") courseId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    @POST("course/{courseId}/publish")
    fun publishCourse(@Header(TOKEN) token: String?, @Path("courseId") courseId: Int): Observable<BaseResponseModel>

    /** Sets the signed-in tutor's selling price ({price}). */
    @PATCH("course/{courseId}/price")
    fun setCoursePrice(@Header(TOKEN) token: String?, @Path("courseId") courseId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /** Recommends the course to the tutor's students ({recommendTitle, recommendMessage}). */
    @POST("course/{courseId}/recommend")
    fun recommendCourse(@Header(TOKEN) token: String?, @Path("courseId") courseId: Int, @Body body: JsonObject): Observable<BaseResponseModel>

    /** Adds the course to the signed-in tutor's courses. */
    @POST("course/{courseId}/import")
    fun importCourse(@Header(TOKEN) token: String?, @Path("courseId") courseId: Int): Observable<BaseResponseModel>

    /**
     * The signed-in user's saved addresses as raw JSON. Callers read the fields themselves, since
     * no model maps them.
     */
    @GET("users/me/addresses")
    fun getAddresses(@Header(TOKEN) token: String?): Observable<JsonObject>

    /** Adds a delivery address ({address, phoneNumber}), or changes the one whose "id" is sent; answers it in "data". */
    @POST("users/me/addresses")
    fun saveAddress(@Header(TOKEN) token: String?, @Body body: JsonObject): Observable<JsonObject>

    /**
     * Deletes the address with this id, the same "id" that saveAddress takes to change an address.
     */
    @DELETE("users/me/addresses/{addressId}")
    fun deleteAddress(@Header(TOKEN) token: String?, @Path("addressId") addressId: Int): Observable<BaseResponseModel>

    /**
     * Kept in the interface because the annotations above need a compile-time constant for the
     * header name.
     */
    companion object {
        // The header that carries the access token on every call. Retrofit leaves out a header
        // whose value is null, so a null token sends the request with no token at all.
        const val TOKEN = "x-access-token"
    }
}
