package co.classplus.app

import android.os.Looper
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

    override fun onCreate() {
        server = StubServer.fromFile(Paths.get(System.getProperty("seed", "stubs/seed.json")))
        getSharedPreferences(ApiService.PREFS, MODE_PRIVATE).edit()
            .putString(ApiService.KEY_BASE_URL, server.start(0)).commit()
        super.onCreate()
    }

    override fun onTerminate() {
        server.stop()
        super.onTerminate()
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
