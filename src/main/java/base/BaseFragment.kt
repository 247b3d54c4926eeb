package base

import android.app.Application
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import co.classplus.app.ClassplusApplication
import co.classplus.app.ui.base.BaseAppActivity
import co.classplus.app.ui.base.BaseView
import co.classplus.app.data.model.studentprofile.MetaData
import co.classplus.app.data.model.studentprofile.SubTabs
import co.classplus.app.data.model.studentprofile.Tab
import com.google.gson.Gson
import di.AppComponent
import utils.showToast
import javax.inject.Inject

/**
 * The base of the app's fragments: the Dagger component that injects their presenters, the base
 * view the presenters call, and the set-up hook ([setupViews]) run once the view exists. A
 * fragment made to load its data ([toPerformApiWork]) does so once, tracked by [isLoaded].
 */
abstract class BaseFragment : Fragment(), BaseView {

    /**
     * Java subclasses read and set it as a plain field.
     */
    @JvmField
    protected var toPerformApiWork = false

    /**
     * While false, each new view runs loadData again. A subclass sets it once its data is loaded.
     */
    var isLoaded = false

    open fun setupViews(view: View) = Unit

    open fun retryLoad() = Unit

    open fun isNotRefreshing(): Boolean = true

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs in order: setupViews, then setUp, then loadData, so loading finds the views ready.
        setupViews(view)
        setUp(view)
        if (!isLoaded) loadData()
    }

    /**
     * The application's single component; this throws when the fragment has no activity.
     */
    fun getFragmentComponent(): AppComponent = (requireActivity().application as ClassplusApplication).appComponent

    /**
     * Does nothing when the host isn't a BaseAppActivity.
     */
    override fun showLoading() {
        (activity as? BaseAppActivity)?.showLoading()
    }

    override fun hideLoading() {
        (activity as? BaseAppActivity)?.hideLoading()
    }

    /**
     * Throws when detached, while the message overloads drop the message instead.
     */
    override fun showToast(resId: Int) {
        Toast.makeText(requireContext(), resId, Toast.LENGTH_SHORT).show()
    }

    override fun showErrorMessage(message: String?) {
        context?.showToast(message)
    }

    // Batch details: the set-up and data hooks, the ViewModel factory, the root view and permissions.

    @Inject
    lateinit var vmFactory: ViewModelProvider.Factory

    /** The fragment's root view, once its views are bound. */
    var boundRootView: ViewGroup? = null
        private set

    /** The fragment's own set-up, run after [setupViews]. */
    open fun setUp(rootView: View) = Unit

    /** Loads the fragment's data when its view is set up, until it sets [isLoaded]. */
    open fun loadData() = Unit

    fun bindRootView(root: ViewGroup) {
        boundRootView = root
    }

    fun hasPermission(permission: String) =
        ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Forwards to Fragment.requestPermissions; the answer comes back through onPermissionResult.
     */
    fun requestPermissions(requestCode: Int, vararg permissions: String) = requestPermissions(permissions, requestCode)

    /** The answer to [requestPermissions]: whether all were granted. */
    open fun onPermissionResult(requestCode: Int, permissionGranted: Boolean) = Unit

    // What the course overview calls on its base: messages and the app

    fun showToast(message: String) {
        context?.showToast(message)
    }

    val classplusApplication: Application
        get() = requireActivity().application

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result, as from an interrupted request, counts as not granted.
        onPermissionResult(requestCode, grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }

    // User profile tabs: whether a page loads its data, and a tab page's arguments (the
    // profile's MetaData, its Tab as JSON and a SubTabs).

    /** Whether the page loads its data once it is set up (the profile's pages do). */
    var needsRefresh = true

    /**
     * Null when there are no arguments or no value under the key.
     */
    val metaData: MetaData?
        get() = arguments?.getParcelable(metaDataKey())

    val tab: Tab?
        get() = arguments?.getString(tabKey())?.let { Gson().fromJson(it, Tab::class.java) }

    val subTabs: SubTabs?
        get() = arguments?.getParcelable(subTabKey())

    // Profile payments tab: its refresh hook, refresh control and messages.

    /** Loads the page's data again; a page that loads its own overrides it. */
    open fun refreshData() = Unit

    fun enableRefresh(enabled: Boolean) {
        // Does nothing without a view or a swipe_refresh in it.
        view?.findViewById<androidx.swiperefreshlayout.widget.SwipeRefreshLayout>(co.jarvis.seth.R.id.swipe_refresh)?.isEnabled = enabled
    }

    fun showErrorMessage(@StringRes resId: Int) = showErrorMessage(getString(resId))

    companion object {
        // Lets Java callers write BaseFragment.metaDataKey().
        @JvmStatic
        fun metaDataKey() = "param_meta_data"

        @JvmStatic
        fun tabKey() = "param_tab"

        @JvmStatic
        fun subTabKey() = "param_sub_tab"
    }
}
