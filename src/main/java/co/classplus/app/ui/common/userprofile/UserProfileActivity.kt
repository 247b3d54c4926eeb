package co.classplus.app.ui.common.userprofile

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import app.enums.Constants.UserRole
import app.enums.ImageLoader
import app.payments.profile.PaymentsFragment
import app.profile.batch.BatchesFragment
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.studentprofile.Tab
import co.classplus.app.data.model.studentprofile.UserProfileResponse
import co.classplus.app.data.network.retrofit.RetrofitException
import co.classplus.app.ui.base.BaseAppActivity
import co.classplus.app.ui.common.edituserprofile.EditUserProfile
import co.jarvis.seth.R
import co.jarvis.seth.databinding.ActivityUserProfileBinding
import data.ApiService
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import performance.ui.PerformanceFragment
import ui.profile.assignment.AssignmentFilterFragment
import ui.profile.info.InfoFragment
import utils.isYes

/**
 * A user's profile (deeplink USER_PROFILE, the user's id in paramOne): the user's tabs, as the
 * server lists them for the signed-in user, in a pager. Opened without a user, it is the signed-in
 * user's own, or a parent's chosen child's.
 */
class UserProfileActivity : BaseAppActivity() {

    lateinit var binding: ActivityUserProfileBinding
    private lateinit var apiService: ApiService
    private val disposables = CompositeDisposable()

    /** The profile as the server answered it, which the pages show. */
    var profile: UserProfileResponse.Data? = null
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityUserProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.profile)
        apiService = (application as ClassplusApplication).apiService
        load()
    }

    private fun load() {
        // Runs again after a saved edit. A response without data shows nothing, and no error
        // either.
        disposables.add(apiService.getUserProfile(apiService.authToken, userId())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response -> response.data?.let { showProfile(it) } }, { showError(it) }))
    }

    override fun onDestroy() {
        // Disposes pending requests so their callbacks do not reach a destroyed activity.
        disposables.clear()
        super.onDestroy()
    }

    /**
     * -1 means no user throughout. The intent's id wins, then a parent's selected child, else the
     * first child. For example, a parent with no selection and children [{studentId: 42}] gets 42.
     * Anyone else gets their own session id.
     */
    private fun userId(): Int {
        val session = apiService.session
        val id = intent.getIntExtra(PARAM_USER_ID, -1)
        return when {
            id != -1 -> id
            session?.get("type")?.asInt == UserRole.PARENT.value -> apiService.selectedStudentId.takeIf { it != -1 }
                ?: session.getAsJsonArray("children")?.firstOrNull()?.asJsonObject?.get("studentId")?.asInt ?: -1
            else -> session?.get("id")?.asInt ?: -1
        }
    }

    private fun showProfile(data: UserProfileResponse.Data) {
        // The first section opens expanded.
        data.sections?.firstOrNull()?.isExpended = true
        val user = data.metaData
        binding.nameText.text = user?.name
        ImageLoader.loadProfile(binding.profileImage, user?.imageUrl, user?.name)
        // after an edit the header and the info page show the saved values; the other pages stay
        if (profile != null) {
            // Assigned before the info pages are told, so they find the new data in profile. The
            // pager is not rebuilt.
            profile = data
            return supportFragmentManager.fragments.filterIsInstance<InfoFragment>().forEach { it.showSections() }
        }
        profile = data
        // Pages follow the server's tab order, and categories not listed below get no page. A
        // PERFORMANCE tab adds one page per sub-tab, all with the tab's name: 3 subTabs give 3
        // pages.
        val pages = ArrayList<Pair<String?, Fragment>>()
        data.tabs.orEmpty().forEach { tab ->
            when (tab.tabCategory) {
                Tab.INFO -> pages.add(tab.name to InfoFragment())
                Tab.BATCHES -> pages.add(tab.name to BatchesFragment())
                Tab.PERFORMANCE -> tab.subTabs?.forEach { pages.add(tab.name to PerformanceFragment.newInstance(user, tab, it)) }
                Tab.SUBMITTED, Tab.NOT_SUBMITTED -> pages.add(tab.name to AssignmentFilterFragment.newInstance(user, tab))
                Tab.PAYMENTS -> pages.add(tab.name to PaymentsFragment.newInstance(user, tab))
            }
        }
        // With this behaviour, only the visible page reaches the resumed state.
        binding.pager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = pages.size

            override fun getItem(position: Int) = pages[position].second

            override fun getPageTitle(position: Int) = pages[position].first
        }
        // every page keeps its view, so a page set up once keeps what it loaded
        binding.pager.offscreenPageLimit = pages.size
        binding.tabs.setupWithViewPager(binding.pager)
    }

    private fun showError(throwable: Throwable) {
        // Falls back to the throwable's own message, which may be null.
        val message = (throwable as? RetrofitException)?.errorMessage ?: throwable.message
        binding.errorText.text = message
        binding.errorText.visibility = View.VISIBLE
        showErrorMessage(message)
    }

    /** Whether the signed-in user may edit this profile, as the server says. */
    val isEditable: Boolean
        get() = profile?.isEditable.isYes()

    /** A student's profile that its viewer may edit takes new parents. */
    val canAddParent: Boolean
        get() = isEditable && profile?.metaData?.type == UserRole.STUDENT.value

    /** A parent only looks at the child's profile. */
    val isReadOnly: Boolean
        get() = apiService.session?.get("type")?.asInt == UserRole.PARENT.value

    /** Opens the edit form of the profile's section. */
    fun editSection(sectionId: Int) = startActivityForResult(EditUserProfile.createIntent(this, profile?.metaData?.userId, sectionId), REQUEST_EDIT)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a confirmed edit reloads; a cancelled edit keeps the profile as shown.
        if (requestCode == REQUEST_EDIT && resultCode == RESULT_OK) load()
    }

    companion object {
        const val PARAM_USER_ID = "PARAM_USER_ID"
        /**
         * onActivityResult matches this code to the edit form's result.
         */
        const val REQUEST_EDIT = 15

        /**
         * A null user id becomes -1, which userId() reads as no user given.
         */
        fun createIntent(context: Context, userId: Int?): Intent =
            Intent(context, UserProfileActivity::class.java).putExtra(PARAM_USER_ID, userId ?: -1)
    }
}
