package data

import com.google.gson.JsonObject
import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.POST

/** The API server's endpoints, as Retrofit calls them; [ApiService] is what the app uses. */
interface ApiEndpoints {

    /** Sign-in stand-in: the user's details and token for a known mobile number. */
    @POST("users/login")
    fun login(@Body body: JsonObject): Observable<JsonObject>
}
