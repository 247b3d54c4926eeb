package app.enums

import android.content.Context
import java.io.File

/** Where the app keeps its downloaded update APKs, and which updates it has downloaded. */
object StorageHelper {
    /**
     * A private preferences file. Each downloaded update's key is stored as true.
     */
    private const val PREFS = "update_prefs"

    /** The folder for one version's APK: apk/VERSION under the app's external files (else its files), created. */
    fun getApkDir(context: Context, versionName: String): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "apk/$versionName").apply { mkdirs() }

    /**
     * Only ever sets the key to true; nothing here clears it.
     */
    fun storeUpdateInfo(context: Context, key: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(key, true).apply()
    }
}
