package start

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import co.classplus.app.TestClassplusApplication.Companion.await
import co.jarvis.seth.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command, not a test (it asserts nothing): starts the app from its launcher
 * intent under Robolectric against the stub server (seed file -Dseed), follows the screens it
 * opens, signs in with -Dmobile when given, as a person types it, and writes the screen it reaches
 * as a person first sees it (with -Ddrawer=open, its drawer open) to -Dpng (default target/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        var activity = follow(open(context.packageManager.getLaunchIntentForPackage(context.packageName)!!))
        System.getProperty("mobile")?.let { mobile ->
            activity.findViewById<EditText>(R.id.mobile_input).setText(mobile)
            activity.findViewById<android.view.View>(R.id.sign_in_button).performClick()
            val signIn = activity
            // Sign-in either finishes its screen or starts the next one. Follow only after one of
            // these has happened.
            await { signIn.isFinishing || shadowOf(signIn).peekNextStartedActivity() != null }
            activity = follow(activity)
        }
        settle()
        // a screen that the reached one opens once its server data is in (the org's survey over home)
        activity = follow(activity).also { if (it !== activity) settle() }
        if (System.getProperty("drawer") == "open") activity.findViewById<DrawerLayout?>(R.id.drawer_layout)?.let {
            it.openDrawer(GravityCompat.START, false)
            settle()
        }
        val file = File(System.getProperty("png", "target/screen.png"))
        val view = activity.window.decorView
        // The qualifiers give 360 by 640 dp at xhdpi (2 px per dp), so the bitmap is 720 by 1280
        // pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // This creates the output folder, for example target, when it does not exist.
        file.absoluteFile.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen " + activity.javaClass.simpleName + " written to " + file.absolutePath)
    }

    /** A moment for the screen's server calls to answer. */
    private fun settle() {
        // Nothing signals that the server calls have finished, so the wait is a fixed two seconds.
        val end = System.currentTimeMillis() + 2000
        await { System.currentTimeMillis() > end }
    }

    private fun open(intent: android.content.Intent): Activity =
        Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent)
            .setup().get()

    /** The last screen of the chain each screen opens on its own. */
    private fun follow(first: Activity): Activity {
        var activity = first
        while (true) {
            // nextStartedActivity removes each intent it returns, so every started screen opens
            // once. The chain ends at the first screen that starts nothing.
            val next = shadowOf(activity).nextStartedActivity ?: return activity
            activity = open(next)
        }
    }
}
