package config

import co.classplus.app.ClassplusApplication

/** The installed app's version, and the API version it speaks. */
object AppInfo {
    const val API_VERSION = "v2"

    @JvmStatic
    fun versionName(): String? = ClassplusApplication.appContext.let {
        it.packageManager.getPackageInfo(it.packageName, 0).versionName
    }

    @JvmStatic
    fun getAppVersion(): String? = versionName()

    @JvmStatic
    fun getApiVersion(): String? = API_VERSION

    /** The key under which the update to this version is recorded (app.enums.StorageHelper). */
    @JvmStatic
    fun getUpdateKey(): String = "apk_update_" + versionName()
}
