/*
 * Downloads and installs an app update APK. handleUpdate looks for an APK already saved for the
 * version and installs it. Otherwise it builds a URL for the screen-density APK, checks with a
 * HEAD request whether it exists, and falls back to the given URL if not. The download is then
 * enqueued as WorkManager work and watched through LiveData on the caller's lifecycle, and the
 * file is installed through a FileProvider intent when the work succeeds. The update dialog's
 * progress flag is turned on before the download and off when it finishes or cannot start. Also
 * builds the update prompt and offers version and URL helpers.
 */
package app.update

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.lifecycle.LifecycleOwner
import co.classplus.app.ClassplusApplication
import co.classplus.app.ui.common.videostore.batchdetail.FileDownloadWorker
import co.jarvis.seth.R
import app.enums.Constants
import app.enums.StorageHelper
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import resources.ResourceUtils
import app.updatedialog.UpdateCallback
import app.updatedialog.UpdateDialogFragment
import utils.isNotEmpty
import utils.isYes
import config.AppInfo

/**
 * Centralised utility object used by the app-update subsystem.
 */
object AppUpdateHelper {

    // ---------- Update Flow ----------

    fun handleUpdate(
        version: String?,
        updateUrl: String?,
        updateDialog: UpdateDialogFragment?,
        lifecycleOwner: LifecycleOwner,
        context: Context
    ) {
        // Returns without doing anything unless utils.isNotEmpty accepts both the URL and the
        // version.
        if (!updateUrl.isNotEmpty() || !version.isNotEmpty()) return

        // The file path depends only on the version, so a later call for the same version finds
        // the saved file and skips the download; its parent directory becomes the download target.
        val (exists, apkFile) = getExistingApkFile(version ?: "", context)
        if (exists) {
            installApk(apkFile, context)
        } else {
            Toast.makeText(context, R.string.downloading, Toast.LENGTH_SHORT).show()
            updateDialog?.setDownloadInProgress(true)
            downloadApkForVersion(
                updateUrl,
                context,
                lifecycleOwner,
                updateDialog,
                version,
                apkFile.parent
            )
        }
    }


    // ---------- APK FILE LOGIC ----------

    private suspend fun checkApkExistsSuspend(url: String): Boolean =
        withContext(Dispatchers.IO) { checkApkExistsTask(url) }

    /** Blocking: whether the server has a file at url (an HTTP HEAD answered with 2xx). */
    fun checkApkExistsTask(url: String): Boolean = try {
        // A HEAD request asks for headers only, so no APK body is transferred. Timeouts and
        // malformed URLs are IOExceptions and give false.
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "HEAD"
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        try {
            connection.responseCode in 200..299
        } finally {
            connection.disconnect()
        }
    } catch (e: IOException) {
        false
    }

    fun canInstallUnknownSources(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Before Android O there is no per-app install permission to query, so the result is
            // true.
            ClassplusApplication.appContext.packageManager.canRequestPackageInstalls()
        } else true

    fun buildApkFileName(version: String): String =
        ClassplusApplication.appContext.packageName + version + ".apk"

    fun getExistingApkFile(versionName: String, context: Context): Pair<Boolean, File> {
        val parentDir = StorageHelper.getApkDir(context, versionName)
        val apkFileName = buildApkFileName(versionName)
        val apkFile = File(parentDir, apkFileName)
        // The file is returned even when it does not exist, so the caller can use its location as
        // the download target.
        return Pair(apkFile.exists(), apkFile)
    }


    // ---------- APK DOWNLOAD ----------

    fun enqueueDownloadWorker(
        context: Context,
        downloadUrl: String,
        updateVersion: String,
        uiLifecycleOwner: LifecycleOwner,
        destinationPath: String,
        fragment: UpdateDialogFragment?
    ) {
        // Same name as getExistingApkFile builds, so a finished download is found by the next
        // handleUpdate for that version when destinationPath is that file's parent.
        val apkFileName = buildApkFileName(updateVersion)
        val workerInfo = FileDownloadWorker.createDownloadWork(context, downloadUrl, apkFileName, destinationPath)
        val workId = workerInfo.first
        val destinationFile = workerInfo.second

        // LiveData.observe must be called on the main thread, so the observation is launched on
        // Dispatchers.Main in a scope not tied to any lifecycle.
        CoroutineScope(Dispatchers.Main).launch {
            observeDownload(workId, destinationFile, uiLifecycleOwner, fragment)
        }

        // Stored as soon as the work is enqueued, before the download finishes.
        StorageHelper.storeUpdateInfo(
            ClassplusApplication.appContext,
            AppInfo.getUpdateKey()
        )
    }

    /** Follows the download: on success the sheet's progress goes off and the APK is installed. */
    suspend fun observeDownload(
        workId: UUID,
        destinationFile: File,
        uiLifecycleOwner: LifecycleOwner,
        fragment: UpdateDialogFragment?
    ) {
        val appContext = ClassplusApplication.appContext
        val workInfo = WorkManager.getInstance(appContext).getWorkInfoByIdLiveData(workId)
        workInfo.observe(uiLifecycleOwner, object : Observer<WorkInfo?> {
            override fun onChanged(info: WorkInfo?) {
                // Running and enqueued states are ignored. The observer removes itself at the
                // first finished state, so the install runs at most once. If the lifecycle owner
                // is destroyed first, LiveData drops the observer, and neither the install nor the
                // toast happens.
                if (info == null || !info.state.isFinished) return
                workInfo.removeObserver(this)
                fragment?.setDownloadInProgress(false)
                when (info.state) {
                    WorkInfo.State.SUCCEEDED -> installApk(destinationFile, appContext)
                    WorkInfo.State.FAILED -> Toast.makeText(appContext, R.string.download_failed, Toast.LENGTH_SHORT).show()
                    else -> Unit // cancelled: a newer download of the same file replaced it
                }
            }
        })
    }


    // ---------- DOWNLOAD & INSTALL ----------

    /** Downloads the APK for this screen density when the server has one, else the universal one. */
    suspend fun downloadApkTask(
        finalUrl: String,
        context: Context,
        version: String?,
        owner: LifecycleOwner,
        destinationPath: String?,
        fragment: UpdateDialogFragment?,
        originalUrl: String?
    ) {
        // The HEAD check runs on the IO dispatcher. Any failure or non-2xx answer for the density
        // URL falls back to the original URL.
        val url = if (checkApkExistsSuspend(finalUrl)) finalUrl else originalUrl
        if (url.isNullOrEmpty() || version.isNullOrEmpty() || destinationPath == null) {
            // Clears the progress flag that handleUpdate set, because no work will be observed to
            // clear it later.
            fragment?.setDownloadInProgress(false)
            return
        }
        enqueueDownloadWorker(context, url, version, owner, destinationPath, fragment)
    }

    fun downloadApkForVersion(
        downloadUrl: String?,
        context: Context,
        lifecycleOwner: LifecycleOwner,
        updateDialog: UpdateDialogFragment?,
        version: String?,
        destinationPath: String?
    ) {
        val finalDownloadUrl =
            "${downloadUrl?.substringBeforeLast('.')}-${getDensityBucket(context)}.apk"
        CoroutineScope(Dispatchers.Main).launch {
            downloadApkTask(
                finalDownloadUrl,
                context,
                version,
                lifecycleOwner,
                destinationPath,
                updateDialog,
                downloadUrl
            )
        }
    }


    // ---------- UPDATE PROMPT ----------

    fun buildUpdateDialog(
        updateFlag: Int,
        context: Context,
        callback: UpdateCallback,
        notAllowed: Boolean = false
    ): UpdateDialogFragment {

        val msg = context.getString(R.string.please_update_the_app_to_use_latest_features)

        // Both the steps text and the animation depend on whether unknown-source installs can
        // already be requested.
        val steps = if (!canInstallUnknownSources()) {
            context.getString(R.string.app_update_available_steps)
        } else {
            context.getString(R.string.app_update_steps_with_setting_permission)
        }

        val animationRes = if (!canInstallUnknownSources()) {
            R.raw.full_apk_d
        } else R.raw.apk_install_only

        // The yes flag selects the update-required title and passes YES to the dialog; any other
        // flag selects the update-available title with NO.
        return if (updateFlag.isYes()) {
            UpdateDialogFragment.newInstance(
                context.getString(R.string.app_update_req),
                msg, steps,
                animationRes, callback, Constants.YesNoInvalid.YES.value,
                notAllowed
            )
        } else {
            UpdateDialogFragment.newInstance(
                context.getString(R.string.app_update_available),
                msg, steps,
                animationRes, callback,
                Constants.YesNoInvalid.NO.value, notAllowed
            )
        }
    }

    fun installApk(filePath: File, context: Context) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true)

        val uri: Uri = FileProvider.getUriForFile(
            context,
            context.getString(R.string.classplus_provider_authority),
            filePath
        )

        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        // Any failure, including no activity to handle the intent, shows the same permission
        // toast.
        try {
            ResourceUtils.startActivity(ClassplusApplication.appContext, intent, null)
        } catch (e: ActivityNotFoundException) {
            val appContext = ClassplusApplication.appContext
            Toast.makeText(appContext, appContext.getString(R.string.make_sure_to_give_permission), Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            val appContext = ClassplusApplication.appContext
            Toast.makeText(appContext, appContext.getString(R.string.make_sure_to_give_permission), Toast.LENGTH_SHORT).show()
        }
    }


    // ---------- SMALL UTILITIES ----------

    fun isApkFile(fileName: String) = fileName.endsWith(".apk", ignoreCase = true)

    fun getDensityBucket(context: Context): String {
        val density = context.resources.displayMetrics.densityDpi
        // Buckets by densityDpi: 420 gives xhdpi, 480 gives xxhdpi, and 640 or more gives xxxhdpi;
        // every density below 480, including lower ones, maps to xhdpi.
        return when {
            density < 480 -> "xhdpi"
            density < 640 -> "xxhdpi"
            else -> "xxxhdpi"
        }
    }

    fun extractFlavor(downloadUrl: String?): String {
        downloadUrl?.let {
            val startIndex = it.indexOf('/') + 1
            var endIndex = it.indexOf('-')
            return if (endIndex > startIndex) {
                endIndex += 1
                it.substring(
                    endIndex,
                    it.indexOf('.', endIndex)
                )
            } else
                "Universal"
        }
        // A null URL gives "Universal", as does a URL whose first dash comes no later than just
        // after its first slash.
        return "Universal"
    }

    // Returns 1 if versionOne is higher, 2 if versionTwo is higher, 0 otherwise
    fun compareVersions(versionOne: String?, versionTwo: String?): Int {
        // A null or empty version on either side gives 0 without comparing.
        if (!versionOne.isNullOrEmpty() && !versionTwo.isNullOrEmpty()) {
            val parts1 = versionOne.split('.')
            val parts2 = versionTwo.split('.')

            val maxLen = maxOf(parts1.size, parts2.size)
            for (i in 0 until maxLen) {
                // Missing or non-numeric parts count as 0, so "1.2" equals "1.2.0". Parts compare
                // as numbers, so "1.10" beats "1.9" and gives 1.
                val p1 = parts1.getOrNull(i)?.toIntOrNull() ?: 0
                val p2 = parts2.getOrNull(i)?.toIntOrNull() ?: 0

                if (p1 != p2) {
                    return if (p1 > p2) 1 else 2
                }
            }
        }
        return 0
    }

}
