package data

import co.classplus.app.data.model.common.deeplink.SurveyResponse
import co.classplus.app.data.model.drawer.DrawerOptionsResponse
import co.classplus.app.data.model.login_signup_otp.OrgDetailsResponse
import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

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

    /** The home feed's cards for the signed-in user (a parent's for the child [studentId]). */
    @GET("home/feed")
    fun getHomeFeed(@Header(TOKEN) token: String?, @Query("studentId") studentId: Int?): Observable<JsonObject>

    companion object {
        const val TOKEN = "x-access-token"
    }
}
