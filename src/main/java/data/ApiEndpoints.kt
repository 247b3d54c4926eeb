package data

import co.classplus.app.data.model.antmedia.LiveClassResponse
import co.classplus.app.data.model.antmedia.LivePollResponse
import co.classplus.app.data.model.antmedia.PollSubmitOptionData
import co.classplus.app.data.model.common.deeplink.SurveyResponse
import co.classplus.app.data.model.drawer.DrawerOptionsResponse
import co.classplus.app.data.model.login_signup_otp.OrgDetailsResponse
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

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

    companion object {
        const val TOKEN = "x-access-token"
    }
}
