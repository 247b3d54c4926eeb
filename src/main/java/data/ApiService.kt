package data

import android.content.Context
import android.content.SharedPreferences
import co.classplus.app.data.network.retrofit.RxErrorHandlingCallAdapterFactory
import co.jarvis.seth.R
import com.google.gson.JsonObject
import com.google.gson.JsonParser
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

    constructor(context: Context) : this(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE), context)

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

    val authToken: String?
        get() = session?.get("token")?.asString

    fun hasSession(): Boolean = authToken != null

    fun saveSession(session: JsonObject) {
        prefs.edit().putString(KEY_SESSION, session.toString()).apply()
    }

    companion object {
        const val PREFS = "app_prefs"
        const val KEY_BASE_URL = "api_base_url"
        const val KEY_SESSION = "session"
    }
}
