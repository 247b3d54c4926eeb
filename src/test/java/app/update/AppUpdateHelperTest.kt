/*
 * Robolectric tests of the in-app update flow. They cover version comparison, building and showing
 * the update sheet, downloading an APK from the test server into app storage and starting its
 * install, and whether the home screen offers an update. The download is asynchronous, so tests
 * wait until the application's shadow records a started activity and then read that Intent. They
 * also read the downloaded file from its versioned directory to prove what was written.
 */
package app.update

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import app.drawer.DrawerBaseActivity
import androidx.fragment.app.FragmentActivity
import app.enums.Constants
import app.enums.PermissionUseCase
import app.enums.StorageHelper
import app.updatedialog.UpdateCallback
import app.updatedialog.UpdateDialogFragment
import co.classplus.app.TestClassplusApplication
import co.classplus.app.TestClassplusApplication.Companion.await
import co.classplus.app.TestClassplusApplication.Companion.openHome
import co.jarvis.seth.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class AppUpdateHelperTest {
    /**
     * The test application supplies baseUrl, which points the download at the test server.
     */
    private val app = RuntimeEnvironment.getApplication() as TestClassplusApplication

    @Test
    fun comparesVersionsPartByPart() {
        // Parts are compared as numbers, so 10 beats 9 even though "1.9.2" sorts after "1.10.0" as
        // a string. The result is 1 when the first version is newer, 2 when the second is newer
        // and 0 when they are equal.
        assertEquals(1, AppUpdateHelper.compareVersions("1.10.0", "1.9.2"))
        assertEquals(2, AppUpdateHelper.compareVersions("1.9.2", "1.10.0"))
        assertEquals(0, AppUpdateHelper.compareVersions("1.10.0", "1.10.0"))
    }

    /** The server has no APK for this density, so the universal one is downloaded, then installed. */
    @Test
    fun handleUpdateDownloadsTheApkThenStartsItsInstall() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val callback = object : UpdateCallback {
            override fun onSheetClosed() {}
            override fun onUpdateClicked() {}
        }
        // The YES value gives a sheet that cannot be cancelled, as asserted below.
        val sheet = AppUpdateHelper.buildUpdateDialog(Constants.YesNoInvalid.YES.value, activity, callback)
        sheet.showIn("update", activity)
        // Idling the main looper runs the pending fragment transaction, so requireView works.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(sheet.isCancelable)
        val updateButton = sheet.requireView().findViewById<Button>(R.id.btn_update)

        AppUpdateHelper.handleUpdate("2.0.0", app.baseUrl + "files/seth-2.0.0.apk", sheet, activity, activity)
        // The update button is disabled for as long as the download runs.
        assertFalse(updateButton.isEnabled)
        // peekNextStartedActivity leaves the Intent in place, so nextStartedActivity below still
        // returns it.
        await { shadowOf(app).peekNextStartedActivity() != null }

        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install URI uses the app's content provider authority rather than a plain file path.
        assertEquals("co.jarvis.seth.provider", install.data!!.authority)
        val apk = File(StorageHelper.getApkDir(app, "2.0.0"), AppUpdateHelper.buildApkFileName("2.0.0"))
        // The file holds the server's placeholder body, which shows the download was saved at the
        // versioned path built from the same name.
        assertEquals("placeholder apk 2.0.0", apk.readText())
        assertTrue(updateButton.isEnabled)
    }

    /** From the home of a tutor whose org announces a newer APK: the sheet, then, allowed, the download and its install. */
    @Test
    fun homeOffersTheNewerApkAndInstallsItOnAccept() {
        // Install and storage rights are granted up front, so the accept tap goes straight to the
        // download without any permission dialogs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val home = openHome("9000000006")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.update_layout).visibility)
        // The sheet is added under the DrawerBaseActivity class name as its tag.
        val sheet = home.supportFragmentManager.findFragmentByTag(DrawerBaseActivity::class.java.name) as UpdateDialogFragment
        sheet.requireView().findViewById<Button>(R.id.btn_update).performClick()

        await { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals("application/vnd.android.package-archive", shadowOf(app).nextStartedActivity.type)
        val apk = File(StorageHelper.getApkDir(app, "2.0.0"), AppUpdateHelper.buildApkFileName("2.0.0"))
        assertEquals("placeholder apk 2.0.0", apk.readText())
    }

    @Test
    fun homeOfAnOrgOnTheAppsVersionOffersNoUpdate() {
        val home = openHome("9000000001")
        shadowOf(Looper.getMainLooper()).idle()
        // With no newer version, no sheet exists under that tag and the update bar is GONE.
        assertNull(home.supportFragmentManager.findFragmentByTag(DrawerBaseActivity::class.java.name))
        assertEquals(View.GONE, home.findViewById<View>(R.id.update_layout).visibility)
    }

    @Test
    fun onlyTheStorageRequestLeadsOnToTheUnknownSourcesDialog() {
        val home = openHome("9000000006")
        val granted = intArrayOf(PackageManager.PERMISSION_GRANTED)
        val unknownSourcesAsked = {
            ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message } == home.getString(R.string.enable_install_unknown_sources)
        }
        // Request code 7 for the camera leaves the unknown-sources dialog unshown. Only request
        // code 1028 with the storage permission brings it up.
        home.onPermissionResult(PermissionUseCase.Request(7, arrayOf(Manifest.permission.CAMERA)).answered(granted))
        assertFalse(unknownSourcesAsked())
        home.onPermissionResult(PermissionUseCase.Request(1028, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)).answered(granted))
        assertTrue(unknownSourcesAsked())
    }
}
