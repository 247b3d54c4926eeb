/*
 * Gives screens shared messages, a loading dialog and runtime permissions. Error messages show as
 * toasts, and one ProgressDialog is made on the first showLoading and reused. requestPermission
 * records a Request under its request code and asks the system. onRequestPermissionsResult then
 * removes that entry and passes the answered use case to onPermissionResult, which subclasses
 * override.
 */
package co.classplus.app.ui.base

import android.app.ProgressDialog
import android.content.pm.PackageManager
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.enums.PermissionUseCase
import utils.showToast

/** The app's base activity: messages, a loading indicator and runtime permissions. */
abstract class BaseAppActivity : AppCompatActivity(), BaseView {

    private var progressDialog: ProgressDialog? = null
    private val pendingRequests = HashMap<Int, PermissionUseCase.Request>()

    override fun showToast(@StringRes resId: Int) = showToast(getString(resId))

    override fun showErrorMessage(message: String?) = showToast(message)

    override fun showLoading() {
        // Reusing the stored dialog means repeated calls show the same dialog instead of stacking
        // new ones.
        val dialog = progressDialog ?: ProgressDialog(this).also { progressDialog = it }
        dialog.show()
    }

    override fun hideLoading() {
        progressDialog?.dismiss()
    }

    fun isLoading(): Boolean = progressDialog?.isShowing == true

    fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

    fun requestPermission(useCase: PermissionUseCase) {
        if (useCase is PermissionUseCase.Request) {
            // A second request with the same code replaces the first, so only the latest use case
            // receives the answer. Use cases that are not a Request are ignored.
            pendingRequests[useCase.requestCode] = useCase
            ActivityCompat.requestPermissions(this, useCase.permissions, useCase.requestCode)
        }
    }

    /** The answer to a [requestPermission]. */
    open fun onPermissionResult(permissionUseCase: PermissionUseCase) = Unit

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Codes never stored here, such as requests made by other code, give null from remove and
        // skip onPermissionResult.
        pendingRequests.remove(requestCode)?.let { onPermissionResult(it.answered(grantResults)) }
    }

    /** A page's listener for the home's tab changes: the tab's name and the latest selected tab's id. */
    fun interface TabSelectedListener {
        fun onTabSelected(tabName: String, latestTabId: String)
    }

    private var tabSelectedListener: TabSelectedListener? = null

    fun setTabSelectedListener(listener: TabSelectedListener) {
        tabSelectedListener = listener
    }
}
