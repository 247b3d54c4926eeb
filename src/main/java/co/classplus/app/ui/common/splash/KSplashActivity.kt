/*
 * Routes each app launch: the splash layout is shown, the saved session decides whether the home
 * screen or the sign-in landing opens, and the splash then closes itself.
 */
package co.classplus.app.ui.common.splash

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import co.classplus.app.ClassplusApplication
import co.classplus.app.ui.common.loginV2.LoginLandingActivity
import co.jarvis.seth.databinding.ActivitySplashBinding
import i8.BaseHomeActivity

/** The launcher (also restarted with "ACTION_KILL"): a saved session goes on to home, else to sign-in. */
class KSplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ActivitySplashBinding.inflate(layoutInflater).root)
        // hasSession is the only thing that picks the route, and it is checked on the main thread
        // before any screen starts.
        if ((application as ClassplusApplication).apiService.hasSession()) {
            startActivity(Intent(this, BaseHomeActivity::class.java))
        } else {
            startActivity(LoginLandingActivity.createIntent(this))
        }
        // Finishing removes the splash from the back stack, so Back from home or sign-in does not
        // return here.
        finish()
    }
}
