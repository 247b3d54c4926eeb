package app.update

import android.content.Intent
import android.os.Looper
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import app.enums.Constants
import app.enums.StorageHelper
import app.updatedialog.UpdateCallback
import co.classplus.app.TestClassplusApplication
import co.classplus.app.TestClassplusApplication.Companion.await
import co.jarvis.seth.R
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateHelperTest {
    private val app = RuntimeEnvironment.getApplication() as TestClassplusApplication

    @Test
    fun comparesVersionsPartByPart() {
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
            override fun onUnknownSourcesReturn() {}
        }
        val sheet = AppUpdateHelper.buildUpdateDialog(Constants.YesNoInvalid.YES.value, activity, callback)
        sheet.showIn("update", activity)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(sheet.isCancelable)
        val updateButton = sheet.requireView().findViewById<Button>(R.id.btn_update)

        AppUpdateHelper.handleUpdate("2.0.0", app.baseUrl + "files/seth-2.0.0.apk", sheet, activity, activity)
        assertFalse(updateButton.isEnabled)
        await { shadowOf(app).peekNextStartedActivity() != null }

        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("co.jarvis.seth.provider", install.data!!.authority)
        val apk = File(StorageHelper.getApkDir(app, "2.0.0"), AppUpdateHelper.buildApkFileName("2.0.0"))
        assertEquals("placeholder apk 2.0.0", apk.readText())
        assertTrue(updateButton.isEnabled)
    }
}
