package co.classplus.app.ui.common.splash

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import co.classplus.app.ClassplusApplication
import co.classplus.app.ui.common.loginV2.LoginLandingActivity
import co.jarvis.seth.databinding.ActivitySplashBinding

/** The launcher (also restarted with "ACTION_KILL"): a saved session goes on to home, else to sign-in. */
class KSplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ActivitySplashBinding.inflate(layoutInflater).root)
        if (!(application as ClassplusApplication).apiService.hasSession()) {
            startActivity(LoginLandingActivity.createIntent(this))
            finish()
        }
    }
}
