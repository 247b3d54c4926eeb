package base

import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import co.classplus.app.ClassplusApplication
import co.classplus.app.ui.base.BaseAppActivity
import co.classplus.app.ui.base.BaseView
import di.AppComponent
import utils.showToast

/**
 * The base of the app's fragments: the Dagger component that injects their presenters, the base
 * view the presenters call, and the set-up hook ([setupViews]) run once the view exists. A
 * fragment made to load its data ([toPerformApiWork]) does so once, tracked by [isLoaded].
 */
abstract class BaseFragment : Fragment(), BaseView {

    @JvmField
    protected var toPerformApiWork = false

    var isLoaded = false

    open fun setupViews(view: View) = Unit

    open fun retryLoad() = Unit

    open fun isNotRefreshing(): Boolean = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViews(view)
    }

    fun getFragmentComponent(): AppComponent = (requireActivity().application as ClassplusApplication).appComponent

    fun getActivityComponent(): AppComponent = getFragmentComponent()

    fun getDaggerComponent(): AppComponent = getFragmentComponent()

    val activityComponent: AppComponent
        @JvmName("activityComponent") get() = getFragmentComponent()

    override fun showLoading() {
        (activity as? BaseAppActivity)?.showLoading()
    }

    override fun hideLoading() {
        (activity as? BaseAppActivity)?.hideLoading()
    }

    override fun showToast(resId: Int) {
        Toast.makeText(requireContext(), resId, Toast.LENGTH_SHORT).show()
    }

    override fun showErrorMessage(message: String?) {
        context?.showToast(message)
    }

    // What the course overview calls on its base: its own set-up hook, messages, permissions, the app

    /** A fragment's own set-up of its views, where it runs it. */
    open fun setUp(view: View) = Unit

    /** Shows the loading indicator; cancelable says whether the person may dismiss it. */
    fun showLoading(cancelable: Boolean) = showLoading()

    enum class ToastType { SUCCESS }

    fun showToast(message: String) {
        context?.showToast(message)
    }

    fun showToast(message: String, type: ToastType) = showToast(message)

    fun showMessage(message: String) = showToast(message)

    val classplusApplication: Application
        get() = requireActivity().application

    fun hasPermission(permission: String): Boolean =
        ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED

    fun requestPermissions(requestCode: Int, vararg permissions: String) = requestPermissions(permissions, requestCode)

    /** The answer to [requestPermissions]: granted when every permission asked for was. */
    open fun onPermissionResult(requestCode: Int, granted: Boolean) = Unit

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onPermissionResult(requestCode, grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }
}
