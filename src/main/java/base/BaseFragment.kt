package base

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import co.classplus.app.ClassplusApplication
import co.classplus.app.ui.base.BaseAppActivity
import co.classplus.app.ui.base.BaseView
import co.classplus.app.data.model.studentprofile.MetaData
import co.classplus.app.data.model.studentprofile.SubTabs
import co.classplus.app.data.model.studentprofile.Tab
import com.google.gson.Gson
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
        onViewCreated(view)
        setUp(view)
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

    // User profile tabs (issue 13): a tab page's arguments (the profile's MetaData, its Tab as JSON
    // and a SubTabs), its set-up hooks and whether its data is loaded.

    open fun onViewCreated(view: View) = Unit

    open fun setUp(view: View) = Unit

    /** Whether the page loads its data once it is set up (the profile's pages do). */
    var needsRefresh = true

    fun hasData() = isLoaded

    fun setDataLoaded(loaded: Boolean) {
        isLoaded = loaded
    }

    val metaData: MetaData?
        get() = arguments?.getParcelable(metaDataKey())

    val tab: Tab?
        get() = arguments?.getString(tabKey())?.let { Gson().fromJson(it, Tab::class.java) }

    val currentTab: Tab?
        get() = tab

    val subTabs: SubTabs?
        get() = arguments?.getParcelable(subTabKey())

    companion object {
        @JvmStatic
        fun metaDataKey() = "param_meta_data"

        @JvmStatic
        fun tabKey() = "param_tab"

        @JvmStatic
        fun subTabKey() = "param_sub_tab"
    }
}
