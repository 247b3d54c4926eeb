package co.classplus.app

import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.work.impl.WorkManagerImpl
import apiserver.StubServer
import co.classplus.app.ui.common.splash.KSplashActivity
import co.classplus.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.jarvis.seth.R
import com.google.gson.JsonObject
import core.LoadingState
import i8.BaseHomeActivity
import data.ApiService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import r7.AppStateFlows
import java.nio.file.Paths

/**
 * The app as the tests and the start run it: its API server is the stub server, started on a free
 * port with the seed file (-Dseed, else stubs/seed.json), and the base URL setting points at it.
 */
class TestClassplusApplication : ClassplusApplication() {
    lateinit var server: StubServer
    lateinit var baseUrl: String

    override fun onCreate() {
        // The seed file is the -Dseed property, else stubs/seed.json.
        server = StubServer.fromFile(Paths.get(System.getProperty("seed", "stubs/seed.json")))
        // Port 0 lets the system pick a free port; start returns the URL to use.
        baseUrl = server.start(0)
        // commit writes synchronously, so the URL is stored before super.onCreate starts the app.
        getSharedPreferences(ApiService.PREFS, MODE_PRIVATE).edit()
            .putString(ApiService.KEY_BASE_URL, baseUrl).commit()
        // This runs before super.onCreate, so the app's start builds new instances, not ones left
        // by an earlier test.
        forgetEarlierTests()
        super.onCreate()
    }

    override fun onTerminate() {
        server.stop()
        super.onTerminate()
    }

    /** Library statics outlive a test in Robolectric's sandbox: WorkManager, FileProvider and the view model factory start anew per app. */
    private fun forgetEarlierTests() {
        // With the default instance cleared, WorkManager is initialised again for this app.
        WorkManagerImpl::class.java.getDeclaredField("sDefaultInstance").apply { isAccessible = true }.set(null, null)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // AndroidViewModels are made with the application that the factory was first asked with
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // a new process has cached nothing yet
        isOrgDetailsCached = false
        isPrefsLoaded = false
    }

    companion object {
        /** Signed in with the stub server's account, the app starts from its splash and reaches home with its data. */
        fun openHome(mobile: String): BaseHomeActivity {
            val app = RuntimeEnvironment.getApplication() as ClassplusApplication
            // blockingFirst blocks this thread until the login call answers.
            val login = app.apiService.login(JsonObject().apply { addProperty("mobile", mobile) }).blockingFirst()
            app.apiService.saveSession(login.getAsJsonObject("data"))
            val splash = Robolectric.buildActivity(KSplashActivity::class.java).setup().get()
            // Home is built from the intent the splash started, as the real start would.
            val home = Robolectric.buildActivity(BaseHomeActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
            await {
                // All three must hold; user data and org details must reach SUCCESS, and the
                // drawer must be emitted.
                home.viewModel.userDataState().value?.status == LoadingState.SUCCESS &&
                    home.viewModel.orgDetailsState().value?.status == LoadingState.SUCCESS &&
                    AppStateFlows.drawerFlow().value != null
            }
            return home
        }

        /** From home, the drawer's course option opens the course screen with its overview (of courseId, if given). */
        fun openCourse(mobile: String, courseId: Int? = null): OnlineBatchDetailActivity {
            val home = openHome(mobile)
            val menu = home.findViewById<RecyclerView>(R.id.drawer_recycler)
            menu.measure(0, 0)
            // Without layout the drawer list has no child rows to search.
            menu.layout(0, 0, 800, 2000)
            (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.first { it.text == "Physics Crash Course" }.performClick()
            val intent = shadowOf(home).nextStartedActivity
            // The course id is added before the activity is built, so it is read on creation.
            courseId?.let { intent.putExtra(OnlineBatchDetailActivity.PARAM_COURSE_ID, it) }
            val course = Robolectric.buildActivity(OnlineBatchDetailActivity::class.java, intent).setup().get()
            await { course.findViewById<TextView>(R.id.tv_course_name).text.isNotEmpty() }
            return course
        }

        /** A row of the list's adapter bound to these positions in turn, as a recycled row is; bound to none, it has no adapter position, as a row leaving its list. */
        @Suppress("UNCHECKED_CAST")
        fun RecyclerView.row(vararg positions: Int, type: Int = adapter!!.getItemViewType(0)): View {
            // This unchecked cast lets any holder type be bound.
            val adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
            // Each position is bound in turn on the same holder; with none given it stays unbound.
            return adapter.createViewHolder(this, type).also { row -> positions.forEach { adapter.bindViewHolder(row, it) } }.itemView
        }

        /** Runs the main looper until the condition holds (server calls answer on other threads). */
        fun await(condition: () -> Boolean) {
            // The limit is 10 seconds; past it, check throws IllegalStateException("timed out").
            val end = System.currentTimeMillis() + 10_000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                shadowOf(Looper.getMainLooper()).idle()
                // The sleep lets server threads post their answers before the next idle.
                Thread.sleep(10)
            }
        }
    }
}
