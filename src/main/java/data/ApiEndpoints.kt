package data

import co.classplus.app.data.model.calsalor.CalsaLorModel
import co.classplus.app.data.model.common.deeplink.SurveyResponse
import co.classplus.app.data.model.drawer.DrawerOptionsResponse
import co.classplus.app.data.model.kycSurvey.SurveyOptionsResponse
import co.classplus.app.data.model.kycSurvey.SurveyQuestionsResponse
import co.classplus.app.data.model.login_signup_otp.OrgDetailsResponse
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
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

    companion object {
        const val TOKEN = "x-access-token"
    }
}
