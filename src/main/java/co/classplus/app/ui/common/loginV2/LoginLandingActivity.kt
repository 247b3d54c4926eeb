package co.classplus.app.ui.common.loginV2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.network.retrofit.RetrofitException
import co.classplus.app.ui.common.splash.KSplashActivity
import co.jarvis.seth.R
import co.jarvis.seth.databinding.ActivityLoginLandingBinding
import com.google.gson.JsonObject
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import r7.AppStateFlows
import utils.showToast

/**
 * Stand-in for the sign-in service (no OTP): the mobile number typed here is sent to the API
 * server, which answers that user's session; it is saved and the splash routes on to home.
 */
class LoginLandingActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginLandingBinding
    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Signed in, and not here to register: the app restarts for the session (e.g. another child).
        if ((application as ClassplusApplication).apiService.hasSession() && !intent.hasExtra(PARAM_LEVEL)) {
            // routeOn finishes this activity, so onCreate must return here; binding is never
            // inflated on this path.
            routeOn()
            return
        }
        binding = ActivityLoginLandingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.signInButton.setOnClickListener { signIn() }
    }

    private fun signIn() {
        val mobile = binding.mobileInput.text.toString().trim()
        // Only a blank number is refused here. Its format is left to the server, whose error
        // message is shown.
        if (mobile.isEmpty()) {
            binding.mobileInput.error = getString(R.string.enter_mobile_number)
            return
        }
        val apiService = (application as ClassplusApplication).apiService
        // Only the error path resets the button. On success the activity finishes.
        binding.signInButton.setLoadingState(true)
        disposables.add(
            apiService.login(JsonObject().apply { addProperty("mobile", mobile) })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    apiService.saveSession(response.getAsJsonObject("data"))
                    // Runs after saveSession and before routeOn, so the splash starts with the new
                    // session already saved.
                    AppStateFlows.clear()
                    routeOn()
                }, { error ->
                    binding.signInButton.setLoadingState(false)
                    showToast((error as? RetrofitException)?.errorMessage ?: getString(R.string.something_went_wrong))
                })
        )
    }

    private fun routeOn() {
        startActivity(Intent(this, KSplashActivity::class.java))
        finish()
    }

    override fun onDestroy() {
        // Disposing drops a login call still in flight, so its callbacks never reach a destroyed
        // activity.
        disposables.dispose()
        super.onDestroy()
    }

    companion object {
        /** The registration level a deeplink opens sign-in at. */
        const val PARAM_LEVEL = "PARAM_LEVEL"

        /**
         * CLEAR_TASK empties the back stack, so Back from sign-in cannot return to the previous
         * session's screens.
         */
        fun createIntent(context: Context): Intent = Intent(context, LoginLandingActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }
}
