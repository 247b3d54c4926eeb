package co.classplus.app

import android.os.Looper
import androidx.core.content.FileProvider
import androidx.work.impl.WorkManagerImpl
import apiserver.StubServer
import data.ApiService
import org.robolectric.Shadows.shadowOf
import java.nio.file.Paths

/**
 * The app as the tests and the start run it: its API server is the stub server, started on a free
 * port with the seed file (-Dseed, else stubs/seed.json), and the base URL setting points at it.
 */
class TestClassplusApplication : ClassplusApplication() {
    lateinit var server: StubServer
    lateinit var baseUrl: String

    override fun onCreate() {
        server = StubServer.fromFile(Paths.get(System.getProperty("seed", "stubs/seed.json")))
        baseUrl = server.start(0)
        getSharedPreferences(ApiService.PREFS, MODE_PRIVATE).edit()
            .putString(ApiService.KEY_BASE_URL, baseUrl).commit()
        forgetEarlierTests()
        super.onCreate()
    }

    override fun onTerminate() {
        server.stop()
        super.onTerminate()
    }

    /** Library statics outlive a test in Robolectric's sandbox: WorkManager and FileProvider start anew per app. */
    private fun forgetEarlierTests() {
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    companion object {
        /** Runs the main looper until the condition holds (server calls answer on other threads). */
        fun await(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10_000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
        }
    }
}
