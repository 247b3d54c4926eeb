package co.classplus.app

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.provider.Settings
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.RenderersFactory
import androidx.work.Configuration
import co.classplus.app.ui.common.offline.manager.OfflineManager
import data.ApiService
import di.AppComponent
import r7.AppStateFlows

/**
 * The app's Application. It sets the application context, [appContext], before anything else runs
 * (Constants reads its labels through it when its enums load), and holds the app-wide pieces.
 * WorkManager initialises on demand from [getWorkManagerConfiguration].
 */
open class ClassplusApplication : Application(), Configuration.Provider {

    lateinit var apiService: ApiService
        private set
    lateinit var appComponent: AppComponent
        private set
    val offlineManager = OfflineManager()
    private val rxBus = RxBus()

    override fun onCreate() {
        super.onCreate()
        // Set first, because the lines below and the enums that read labels through it need it. A
        // read before this line throws.
        appContext = applicationContext
        apiService = ApiService(this)
        appComponent = AppComponent.create(apiService)
        AppStateFlows.clear()
    }

    /**
     * A default Configuration, which WorkManager asks for when it is first used rather than at app
     * start.
     */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    /** The app's event bus: screens post what changed (a batch updated) for the screens that show it. */
    fun getRxBus(): RxBus = rxBus
    // What the course overview asks of the app: its event buses and the offline download settings
    private val socketEvents = RxBus()
    /**
     * Plain fields: they start at -1 and 0 in every new process and are not kept across restarts.
     */
    var securedDownloads: Int = -1
    var downloadMode: Int = 0

    /** Events the server pushes (downloads started or updated). */
    fun getSocketEvents() = socketEvents

    /** The players' renderers; with preferExtensions, extension decoders before the platform's. */
    fun renderersFactory(preferExtensions: Boolean): RenderersFactory = DefaultRenderersFactory(this)
        .setExtensionRendererMode(
            if (preferExtensions) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
        )

    /**
     * These live for the process, so the two flags are false again only after the process
     * restarts.
     */
    companion object {
        lateinit var appContext: Context

        /** True once the signed-in user's prefs have been loaded at startup. */
        var isPrefsLoaded = false

        /** True once the org details have been cached in this process. */
        var isOrgDetailsCached = false

        // Lint flags reads of ANDROID_ID, so that check is suppressed here. The result may be
        // null.
        @SuppressLint("HardwareIds")
        fun getDeviceId(): String? = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
    }
}
