/*
 * Builds the shared base for drawer screens: it fills the drawer header, option list and buttons
 * for the logged-in role, and it drives the in-app APK update flow. A subclass supplies the view
 * model, calls attachBinding, and then calls setupViews. setupViews resolves the role, wires the
 * toggle, content, menu and clicks, and then starts the LiveData observers and the shared-flow
 * collectors, in that order. onResume reruns refreshUi so the header and menu follow the current
 * view model data. Update handling passes between handleApkUpdate, handleUpdate, the storage
 * request with code 1028, the unknown-sources settings screen and two result launchers, while
 * bottomSheet and the view model's update sheet record which sheet is open.
 */
package app.drawer

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.base.StudentBaseModel
import co.classplus.app.data.model.common.deeplink.DeeplinkModel
import co.classplus.app.data.model.drawer.DrawerOptionsModel
import co.classplus.app.data.model.login_signup_otp.GuestLoginDetails
import co.classplus.app.data.model.login_signup_otp.OrganizationDetails
import co.classplus.app.data.model.login_signup_otp.ParentLoginDetails
import co.classplus.app.data.model.login_signup_otp.StudentLoginDetails
import co.classplus.app.data.model.login_signup_otp.TutorLoginDetails
import co.classplus.app.ui.base.BaseAppActivity
import co.classplus.app.ui.common.loginV2.LoginLandingActivity
import co.classplus.app.ui.common.offline.manager.OfflineManager
import co.classplus.app.ui.common.offline.player.ExoPlayerActivity
import co.classplus.app.ui.parent.linkstudent.SearchStudentActivity
import co.classplus.app.ui.tutor.feemanagement.PaymentsActivity
import co.classplus.app.ui.tutor.smsrecharge.SmsRechargeActivity
import co.classplus.app.utils.RevolveTextView
import co.jarvis.seth.R
import i8.ApiException
import i8.BaseHomeActivity
import core.LoadingState
import analytics.Analytics
import kotlinx.coroutines.launch
import utils.isNo
import utils.isNotEmpty
import utils.isNotTrue
import utils.isYes
import utils.showToast
import utils.toVisibleOrGone
import oi.DrawerEventListener
import app.updatedialog.UpdateDialogFragment
import config.AppInfo
import app.enums.Constants
import app.enums.CountFormatter
import app.enums.DateUtils
import app.enums.DeeplinkNavigator
import app.enums.ImageLoader
import app.enums.Logger
import app.enums.PermissionUseCase
import r7.AppStateFlows
import co.jarvis.seth.databinding.ActivityDrawerBinding
import wh.DrawerViewModel
import app.update.AppUpdateHelper

/**
 * Abstract: subclasses must provide viewModel and must call attachBinding before setupViews,
 * because binding is lateinit and nearly every method reads it.
 */
abstract class DrawerBaseActivity : BaseAppActivity(), DrawerEventListener {

    /**
     * Reading this before attachBinding has run throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: ActivityDrawerBinding

    /**
     * Stays null unless setupViews receives a layout, in which case every safe-called drawer
     * operation (closeDrawers, addDrawerListener) does nothing.
     */
    private var drawerLayout: DrawerLayout? = null
    private var toolbar: Toolbar? = null
    private var rootView: View? = null

    private var drawerAdapter: DrawerOptionsAdapter? = null

    abstract val viewModel: DrawerViewModel

    /**
     * Set by resolveUserType and read by updateDrawerContent and updateUserHeader; a role matching
     * none of the four constants leaves the earlier value in place.
     */
    private var userType: Constants.UserRole? = null

    /**
     * These are per-role snapshots filled by resolveUserType; only the one for the current role is
     * refreshed, so the others keep whatever they held before.
     */
    private var tutorDetails: TutorLoginDetails? = null
    private var studentDetails: StudentLoginDetails? = null
    private var parentDetails: ParentLoginDetails? = null
    private var guestDetails: GuestLoginDetails? = null
    /**
     * Non-null only while the unknown-sources sheet from handleApkUpdate is open; onSheetClosed
     * and onUpdateClicked use this to tell that sheet apart from the view model's update sheet.
     */
    private var bottomSheet: UpdateDialogFragment? = null

    /**
     * Taken from the application in setupViews and handed to startOfflineSync when user data loads
     * successfully.
     */
    private var offlineManager: OfflineManager? = null

    companion object {
        /**
         * Runs once, when the class is first loaded, before any instance is created.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    /**
     * Registered as a field initializer because activity-result launchers must be registered
     * before the activity reaches STARTED. showUnknownSourcesDialog launches it; on RESULT_OK the
     * update is retried with the view model's org version and URL.
     */
    private val apkInstallLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                AppUpdateHelper.handleUpdate(
                    viewModel.orgDetails()?.latestApkVersion,
                    viewModel.orgDetails()?.apkURL,
                    viewModel.updateSheet(),
                    this, this
                )
            }
        }
    /**
     * Launched by onUpdateClicked from the unknown-sources sheet; on RESULT_OK it dismisses that
     * sheet and clears the reference.
     */
    private val unknownSourcesLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                bottomSheet?.let {
                    it.dismiss()
                    bottomSheet = null
                }
            }
        }

    /**
     * The unknown-sources sheet is checked first, and the update sheet only when no
     * unknown-sources sheet is open. When shouldPromptApk holds, the prompt flag is reset and the
     * close time is stored before the sheet reference is dropped.
     */
    override fun onSheetClosed() {
        when {
            bottomSheet != null -> {
                viewModel.clearUpdateSheet()
                bottomSheet = null
            }

            viewModel.updateSheet() != null -> {
                if (viewModel.shouldPromptApk()) {
                    viewModel.prefs().setApkPromptShown(false)
                    viewModel.prefs().setApkPromptTime(System.currentTimeMillis())
                }
                viewModel.setUpdateSheet(null)
            }
        }
    }

    /**
     * If the unknown-sources sheet is open but install permission is already granted, control
     * falls through to the second branch, which runs only when an update sheet exists.
     */
    override fun onUpdateClicked() {
        if (bottomSheet != null && !AppUpdateHelper.canInstallUnknownSources()) {
            // Only the Android 8 screen takes the package URI; the older security settings take none.
            val intent =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
                } else {
                    Intent(Settings.ACTION_SECURITY_SETTINGS)
                }

            unknownSourcesLauncher.launch(intent)
        } else if (viewModel.updateSheet() != null) {
            viewModel.currentOrgDetails()?.let { requestStoragePermissionForApk(it) }
        }
    }

    /**
     * Only a Request carrying code 1028, the code sent by requestStoragePermissionForApk, is
     * handled here. A grant shows the dialog using the view model's org details, not the ones
     * passed to the request. super runs afterwards for every result.
     */
    override fun onPermissionResult(permissionUseCase: PermissionUseCase) {
        when (permissionUseCase) {
            is PermissionUseCase.Request -> if (permissionUseCase.requestCode == 1028) {
                if (permissionUseCase.isGranted()) {
                    viewModel.orgDetails()?.let { org ->
                        showUnknownSourcesDialog(org)
                    }
                } else {
                    showToast(getString(R.string.storage_permission_required))
                }
            }
        }
        super.onPermissionResult(permissionUseCase)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds role, header and menu on every resume, so changes made on other screens show
        // up.
        refreshUi()
    }

    /* ---------------- Setup ---------------- */

    fun attachBinding(binding: ActivityDrawerBinding) {
        // Must be called before setupViews and before any method that touches the views.
        this.binding = binding
    }

    fun attachDrawerLayout(drawerLayout: DrawerLayout) {
        this.drawerLayout = drawerLayout
    }

    fun attachRootView(view: View) {
        rootView = view
    }

    fun attachToolbar(toolbar: Toolbar?) {
        this.toolbar = toolbar
    }

    /**
     * The order matters: resolveUserType must run before updateDrawerContent, which branches on
     * userType and the cached details, and the drawer layout must be attached before
     * setupDrawerToggle registers its listener.
     */
    open fun setupViews(drawerLayout: DrawerLayout?, toolbar: Toolbar?) {
        // The offline manager is there before any observer can start offline sync with it.
        offlineManager = (application as ClassplusApplication).offlineManager
        if (drawerLayout != null) {
            attachDrawerLayout(drawerLayout)
        }
        attachToolbar(toolbar)
        // Depends on attachBinding having run already.
        attachRootView(binding.root)

        resolveUserType()
        setupDrawerToggle()
        updateDrawerContent()
        setupDrawerMenu()
        setupClickListeners()
        observeViewModel()
        startCollectors()

        // User info and drawer options are fetched only when preferences were not loaded at startup and
        // the matching shared flow has no value yet, which avoids fetching again what a collector
        // will deliver.
        if (!ClassplusApplication.isPrefsLoaded) {
            if (AppStateFlows.profileFlow().value == null) {
                viewModel.fetchUserInfo()
            }
            if (AppStateFlows.drawerFlow().value == null) {
                viewModel.fetchDrawerOptions()
            }
        }

        // Only a tutor with a pending welcome gets the flag recorded here; nothing is displayed by
        // this call.
        if (viewModel.isTutor() && viewModel.shouldShowWelcome()) {
            viewModel.markWelcomeShown()
        }
    }

    /**
     * Called from both setupViews and refreshUi, so each refresh builds a new adapter with the
     * current org details and installs a new click listener. The app icon falls back to the
     * launcher mipmap.
     */
    fun setupDrawerMenu() {
        binding.drawerRecycler.setHasFixedSize(true)
        binding.drawerRecycler.layoutManager = LinearLayoutManager(this)

        drawerAdapter = DrawerOptionsAdapter(this, viewModel.orgDetails())
        drawerAdapter?.setOnItemClickListener(object : DrawerOptionsAdapter.OptionClickListener {
            override fun onItemClick(model: DrawerOptionsModel?) {
                // An option without a deeplink is neither tracked nor opened, but the drawer still
                // closes.
                model?.deeplinkModel?.let {
                    trackEvent("sidepanel_particular_tab_click", model.displayName)
                    DeeplinkNavigator.navigate(this@DrawerBaseActivity, it, viewModel.currentRole())
                }
                drawerLayout?.closeDrawers()
            }
        })

        binding.drawerRecycler.adapter = drawerAdapter

        val orgDetails = viewModel.orgDetails()

        ImageLoader.loadImage(
            binding.appIcon,
            orgDetails?.appIconUrl,
            ContextCompat.getDrawable(this, R.mipmap.ic_launcher)
        )
    }

    /**
     * Only login mode 1 turns the identity watermark on, together with the ExoPlayerActivity flag;
     * every other mode hides the watermark and turns the flag off.
     */
    fun updateRevolveIdentity() {
        if (viewModel.loginMode() == 1) {
            val currentUser = viewModel.currentUser()
            val userName =
                if (currentUser.name.length > 10)
                    // Names longer than 10 characters are cut to their first 10.
                    currentUser.name.substring(0, 10)
                else currentUser.name

            // The mobile number is preferred and the email is used only when the mobile is empty.
            // For example, the name "abcdefghijkl" with mobile "12345" becomes "abcdefghij:12345".
            val identity = userName +
                    if (viewModel.currentUser().mobile.isNotEmpty())
                        ":${viewModel.currentUser().mobile}"
                    else
                        ":${viewModel.currentUser().email}"

            RevolveTextView.setIdentity(identity)
            RevolveTextView.setVisible(true)
            ExoPlayerActivity.setEnabled(true)
        } else {
            RevolveTextView.setVisible(false)
            ExoPlayerActivity.setEnabled(false)
        }
    }

    /* ---------------- Role Handling ---------------- */

    fun resolveUserType() {
        // Compares the raw role value against each role constant's value; an unmatched value
        // changes nothing.
        when (viewModel.currentRole()) {

            Constants.UserRole.TUTOR.value -> {
                userType = Constants.UserRole.TUTOR
                tutorDetails = viewModel.tutorDetails()
            }

            Constants.UserRole.STUDENT.value -> {
                userType = Constants.UserRole.STUDENT
                studentDetails = viewModel.studentDetails()
            }

            Constants.UserRole.PARENT.value -> {
                userType = Constants.UserRole.PARENT
                parentDetails = viewModel.parentDetails()
            }

            Constants.UserRole.GUEST.value -> {
                userType = Constants.UserRole.GUEST
                guestDetails = viewModel.guestDetails()
            }
        }
    }

    /* ---------------- APK Handling ---------------- */

    fun requestStoragePermissionForApk(orgDetails: OrganizationDetails) {

        // When the permission is already granted, the dialog step runs at once; otherwise the
        // request result arrives later in onPermissionResult under code 1028.
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showUnknownSourcesDialog(orgDetails)
        } else {
            requestPermission(
                PermissionUseCase.Request(
                    1028,
                    viewModel.storagePermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                )
            )
        }
    }

    /**
     * Does nothing unless the is_apk resource reads yes. An update is enforced when
     * compareVersions reports yes for latest versus installed and the URL is non-empty. Otherwise,
     * if unknown-source installs are blocked and the view model says to ask, the unknown-sources
     * sheet is shown and kept in bottomSheet.
     */
    private fun handleApkUpdate(orgDetails: OrganizationDetails) {
        if (isYes(getString(R.string.is_apk))) {
            val shouldEnforceUpdate =
                isYes(AppUpdateHelper.compareVersions(orgDetails.latestApkVersion, AppInfo.versionName())) &&
                        isNotEmpty(orgDetails.apkURL)

            if (shouldEnforceUpdate) {
                binding.updateLayout.visibility = View.VISIBLE

                handleUpdate(orgDetails.isForceUpdateAPKEnabled, true)
            } else if (!AppUpdateHelper.canInstallUnknownSources()
                && viewModel.shouldAskUnknownSources()
            ) {
                bottomSheet = UpdateDialogFragment.newInstance(
                    getString(R.string.allow_to_auto_update),
                    getString(R.string.allow_app_install_from_this_source),
                    null,
                    R.raw.unknown_source,
                    this,
                    Constants.YesNoInvalid.NO.value,
                    true
                )
                bottomSheet?.showIn(BaseHomeActivity::class.java.simpleName, this)
            }
        }
    }

    /**
     * A selected id of -1 returns null at once; otherwise the first child with a matching
     * studentId wins, and the result is null when none matches.
     */
    fun findSelectedStudent(children: ArrayList<StudentBaseModel>): StudentBaseModel? {
        if (viewModel.selectedStudentId() == -1) {
            return null
        }
        for (child in children) {
            if (child.studentId == viewModel.selectedStudentId()) {
                return child
            }
        }
        return null
    }

    /**
     * The fast path applies when the update is not forced, preferences allow APK updates,
     * unknown-source installs are allowed and storage is granted: it starts the update from the
     * saved version and URL and returns without a sheet. Otherwise a sheet is shown. For example,
     * updateButton passes isMainActivity=false, so isNotTrue(false) alone is enough to show it.
     */
    fun handleUpdate(forceUpdate: Int, isMainActivity: Boolean = false) {

        viewModel.setForceUpdate(isMainActivity)
        // True only for a non-forced update coming from the main-activity path.
        viewModel.forceUpdateState().value = isNo(forceUpdate) && isMainActivity

        if (isNo(forceUpdate) && viewModel.prefs().isApkUpdateAllowed()) {

            if (AppUpdateHelper.canInstallUnknownSources()
                && hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ) {

                AppUpdateHelper.handleUpdate(
                    viewModel.prefs().savedApkVersion,
                    viewModel.prefs().savedApkUrl,
                    viewModel.updateSheet(),
                    this,
                    this
                )
                return
            }
        }

        if ((isNo(forceUpdate) && viewModel.canHandleUpdate())
                    || isYes(forceUpdate)
                    || isNotTrue(isMainActivity)
        ) {

            // Stored in the view model before it is shown, so onSheetClosed and onUpdateClicked
            // can find it.
            viewModel.setUpdateSheet(
                AppUpdateHelper.buildUpdateDialog(forceUpdate, this, this, false)
            )

            viewModel.updateSheet()?.showIn(
                DrawerBaseActivity::class.java.name,
                this
            )
        }
    }

    /* ---------------- Drawer Toggle ---------------- */

    fun setupDrawerToggle() {

        // On open and close, the toggle invalidates the options menu and resyncs the indicator.
        val toggle =
            object : ActionBarDrawerToggle(
                this,
                drawerLayout,
                toolbar,
                R.string.drawer_open,
                R.string.drawer_close
            ) {
                override fun onDrawerOpened(drawerView: View) {
                    super.onDrawerOpened(drawerView)
                    invalidateOptionsMenu()
                    syncState()
                }

                override fun onDrawerClosed(drawerView: View) {
                    super.onDrawerClosed(drawerView)
                    invalidateOptionsMenu()
                    syncState()
                }
            }

        // The listener is attached only when a drawer layout exists, although the toggle is always
        // created and synced.
        drawerLayout?.addDrawerListener(toggle)
        toggle.syncState()

        // Turns off nested scrolling for the drawer list.
        ViewCompat.setNestedScrollingEnabled(binding.drawerRecycler, false)
    }

    /* ---------------- Collectors ---------------- */

    fun startCollectors() {

        // Each collect suspends indefinitely, so every flow needs its own coroutine;
        // lifecycleScope cancels them all on destroy. Each call of this method adds another four
        // collectors.
        lifecycleScope.launch {
            AppStateFlows.profileFlow().collect(ProfileFlowCollector(this@DrawerBaseActivity))
        }

        lifecycleScope.launch {
            AppStateFlows.drawerFlow().collect(DrawerFlowCollector(this@DrawerBaseActivity))
        }

        lifecycleScope.launch {
            AppStateFlows.permissionFlow().collect(PermissionFlowCollector(this@DrawerBaseActivity))
        }

        lifecycleScope.launch {
            AppStateFlows.unreadFlow().collect(UnreadFlowCollector(this@DrawerBaseActivity))
        }
    }

    /* ---------------- Click Listeners ---------------- */

    fun setupClickListeners() {

        // Share and rate both open the same app link.
        binding.shareButton.setOnClickListener {
            openAppLink()
        }

        binding.rateButton.setOnClickListener {
            openAppLink()
        }

        binding.addChildButton.setOnClickListener {
            showChildSelector()
        }

        // The upgrade button only closes the drawer.
        binding.upgradeButton.setOnClickListener {
            closeDrawer()
        }

        binding.updateButton.setOnClickListener {
            // Does nothing when the org details are absent. Because isMainActivity defaults to
            // false, a sheet is shown whenever the fast path does not apply.
            viewModel.currentOrgDetails()?.let { orgDetails ->
                handleUpdate(orgDetails.isForceUpdateAPKEnabled)
            }
        }
    }

    /* ---------------- Observers ---------------- */

    private fun observeViewModel() {

        // Success starts offline sync only when the view model reports it enabled, using the
        // manager stored in setupViews.
        viewModel.userDataState().observe(this) { res ->
            when (res.status) {

                LoadingState.LOADING -> showLoading()

                LoadingState.SUCCESS -> {
                    hideLoading()

                    if (viewModel.isOfflineSyncEnabled()) {
                        println("Offline Sync: Drawer Base Activity")
                        viewModel.startOfflineSync(offlineManager)
                    }
                }

                LoadingState.ERROR -> hideLoading()
                else -> Unit
            }
        }

        // Refreshes only on an explicit true; null and false are ignored.
        viewModel.refreshTrigger().observe(this) { refresh ->
            if (refresh == true) {
                refreshUi()
            }
        }

        // On success the steps run in order: refresh org settings unless they are cached, apply
        // the websocket flag, save the org details and run the APK check, show the survey unless
        // the launching intent has OPEN_TRIAL_CLASS_REQUEST, and show the T&C dialog for tutors.
        viewModel.orgDetailsState().observe(this) { res ->

            when (res.status) {

                LoadingState.SUCCESS -> {

                    if (!ClassplusApplication.isOrgDetailsCached) {
                        viewModel.refreshOrgSettings()
                    }

                    val orgDetails = res.data?.orgDetailsData?.organizationDetails

                    orgDetails?.isWebSocketEnabled?.let {
                        viewModel.setWebSocketEnabled(it)
                    }

                    res.data?.orgDetailsData?.organizationDetails?.let {
                        viewModel.saveOrgDetails(it)
                        handleApkUpdate(it)
                    }

                    if (isYes(res.data?.orgDetailsData?.organizationDetails?.surveyEnabled)
                        && !intent.hasExtra("OPEN_TRIAL_CLASS_REQUEST")
                    ) {
                        viewModel.showSurvey()
                    }

                    if (viewModel.isTutor()
                        && isYes(res.data?.orgDetailsData?.organizationDetails?.showTCAcceptedDialog)
                    ) {
                        viewModel.showTcAcceptedDialog()
                    }
                }

                else -> Unit
            }
        }

        viewModel.surveyState().observe(this) { res ->
            when (res.status) {

                // A loader is shown only if none is visible, so a second one is never stacked.
                LoadingState.LOADING -> {
                    if (!isLoading()) showLoading()
                }

                LoadingState.SUCCESS -> {
                    hideLoading()
                    res.data?.deeplink?.let {
                        DeeplinkNavigator.navigate(
                            this,
                            it,
                            viewModel.currentRole()
                        )
                    }
                }

                // A toast appears only for an ApiException that carries an error message; any
                // other error just hides the loader.
                LoadingState.ERROR -> {
                    hideLoading()
                    (res.error as? ApiException)?.retrofitException()?.errorMessage?.let {
                        showToast(it)
                    }
                }

                else -> Unit
            }
        }
    }

    /* ---------------- Parent Logic ---------------- */

    fun showChildSelector() {

        // Returns without any UI when the parent has no children list. Every child is marked
        // signedUp = 1 before the list is passed on, which changes the objects the view model
        // holds.
        val children = viewModel.parentDetails().children ?: return
        children.forEach { it.signedUp = 1 }

        val selectorFragment = ChildSelectorFragment()

        val bundle = Bundle()
        bundle.putParcelableArrayList("param_list", children)
        selectorFragment.arguments = bundle

        // Picking a different child stores it and restarts from LoginLandingActivity; picking the
        // current child only dismisses. Add-child dismisses and then opens student search.
        selectorFragment.setCallbacks(
            onChildSelected = { child ->
                if (viewModel.selectedStudentId() != child.studentId) {
                    viewModel.selectStudent(child.studentId)

                    startActivity(LoginLandingActivity.createIntent(this))
                } else {
                    selectorFragment.dismiss()
                }
            },
            onAddChild = {
                selectorFragment.dismiss()
                openStudentSearch()
            }
        )

        selectorFragment.show(
            supportFragmentManager,
            ChildSelectorFragment.tag()
        )
    }

    fun openStudentSearch() {
        val searchIntent = Intent(this, SearchStudentActivity::class.java)
            .apply { putExtra("param_can_go_back", true) }
        startActivity(searchIntent)
    }

    /* ---------------- App Link ---------------- */

    fun openAppLink() {
        val appUrl = viewModel.currentOrgDetails()?.appUrl
        // When the org app URL is null or empty, a store listing URL is built from the package
        // name.
        val url =
            if (appUrl.isNullOrEmpty())
                "https://play.google.com/store/apps/details?id=${applicationContext.packageName}"
            else appUrl
        Logger.openLink(this, url)
    }

    fun closeDrawer() {
        drawerLayout?.closeDrawers()
    }

    //region Drawer Navigation
    fun openPayments() {
        // A parent needs a linked student, or a toast is shown instead; a tutor goes straight in;
        // any other role does nothing.
        when {
            viewModel.isParent() -> {
                if (viewModel.hasLinkedStudent()) {
                    startActivity(Intent(this, PaymentsActivity::class.java))
                } else {
                    showToast(getString(R.string.please_link_student_first))
                }
            }

            viewModel.isTutor() -> {
                startActivity(Intent(this, PaymentsActivity::class.java))
            }
        }
    }

    /**
     * Only tutors reach SMS recharge; other roles get no feedback.
     */
    fun openSmsRecharge() {
        if (viewModel.isTutor()) {
            startActivity(Intent(this, SmsRechargeActivity::class.java))
        }
    }

    /**
     * tutor_id is added only for tutors and tab_name only when non-null. Any Exception from
     * building or sending the event is logged and swallowed, so the click handler goes on to
     * navigate.
     */
    private fun trackEvent(event: String, name: String?) {
        try {
            val map = HashMap<String, Any?>()
            if (viewModel.isTutor()) {
                map["tutor_id"] = viewModel.currentUser().id
            }
            if (name != null) {
                map["tab_name"] = name
            }
            Analytics.track(event, map, this)
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    /**
     * Role resolution comes first so that the content and menu read fresh details; the adapter is
     * rebuilt on every call.
     */
    fun refreshUi() {
        resolveUserType()
        updateDrawerContent()
        setupDrawerMenu()
        updateRevolveIdentity()
    }

    /**
     * Guests and unknown roles return early, as does a role whose details have no user. A
     * non-empty override image takes priority.
     */
    fun updateUserHeader() {

        val baseUser = when (userType) {
            Constants.UserRole.TUTOR -> tutorDetails?.user
            Constants.UserRole.STUDENT -> studentDetails?.user
            Constants.UserRole.PARENT -> parentDetails?.user
            else -> return
        } ?: return

        val overriddenImage = viewModel.profileImageOverride()

        // Without an override the user's own picture is loaded (initials when there is none).
        if (isNotEmpty(overriddenImage)) {
            ImageLoader.loadProfile(binding.profileImage, overriddenImage, baseUser.name)
        } else {
            ImageLoader.loadProfile(binding.profileImage, baseUser.imageUrl, baseUser.name)
        }
    }

    /**
     * Share visibility follows the org's share flag; for a guest that is then overridden to share
     * gone and rate visible. Each role branch then sets name, picture, bio, child button and
     * premium views.
     */
    fun updateDrawerContent() {

        val isShared =
            viewModel.orgDetails()?.let { isYes(it.isShareOnFacebookVisible) }

        binding.shareButton.visibility = toVisibleOrGone(isShared)

        if (userType == Constants.UserRole.GUEST) {
            binding.rateButton.visibility = View.VISIBLE
            binding.shareButton.visibility = View.GONE
        }

        if (userType == Constants.UserRole.TUTOR) {
            val user = tutorDetails?.user

            user?.let {
                binding.nameText.text = it.name
                ImageLoader.loadProfile(binding.profileImage, it.imageUrl, it.name)
            }

            binding.addChildButton.visibility = View.GONE

            if (user?.bio.isNullOrEmpty()) {
                binding.bioText.visibility = View.GONE
            } else {
                binding.bioText.visibility = View.VISIBLE
                binding.bioText.text = user?.bio
            }

            // The sub-admin badge is only ever set, never cleared, so a non-sub-admin keeps
            // whatever the view already showed.
            if (isYes(user?.isSubAdmin)) {
                binding.subAdminText.background =
                    ContextCompat.getDrawable(this@DrawerBaseActivity, R.drawable.bg_rounded_purple)
                binding.subAdminText.text = getString(R.string.sub_admin)
            }

            // Faculty check
            if (tutorDetails?.premiumType.equals("faculty")) {
                binding.upgradeButton.visibility = View.GONE
                binding.premiumLayout.visibility = View.GONE
                // Faculty tutors return here, which skips only the premium step, since the tutor
                // branch is the last work in the method.
                return
            }

            // Only a status of exactly 1 counts as premium; a null expiry leaves the expiry text
            // empty.
            if (tutorDetails?.premiumStatus == 1) {
                binding.premiumLayout.visibility = View.VISIBLE
                binding.premiumExpiryText.text =
                    tutorDetails?.premiumExpiry?.let {
                        CountFormatter.format(
                            it,
                            DateUtils.dateFormat
                        )
                    }
                binding.upgradeButton.visibility = View.GONE
            } else {
                binding.premiumLayout.visibility = View.GONE
                binding.upgradeButton.visibility = View.VISIBLE
            }
        } else if (userType == Constants.UserRole.STUDENT) {
            val user = studentDetails?.user

            user?.let {
                binding.nameText.text = it.name
                ImageLoader.loadProfile(binding.profileImage, it.imageUrl, it.name)
            }

            binding.addChildButton.visibility = View.GONE

            // The student's bio view is left untouched when there is no user.
            if (user != null) {
                if (user.bio.isNullOrEmpty()) {
                    binding.bioText.visibility = View.GONE
                } else {
                    binding.bioText.visibility = View.VISIBLE
                    binding.bioText.text = user.bio
                }
            }

            binding.premiumLayout.visibility = View.GONE
            binding.upgradeButton.visibility = View.GONE
        } else if (userType == Constants.UserRole.PARENT) {
            val user = parentDetails?.user

            user?.let {
                binding.nameText.text = it.name
                ImageLoader.loadProfile(binding.profileImage, it.imageUrl, it.name)
            }

            binding.addChildButton.visibility = View.VISIBLE

            binding.premiumLayout.visibility = View.GONE
            binding.upgradeButton.visibility = View.GONE

            // The children come straight from the view model, not from the cached parentDetails.
            // With no selected child, the child image and bio text keep their earlier content.
            val selectedStudent =
                findSelectedStudent(viewModel.parentDetails().children)

            selectedStudent?.let {
                ImageLoader.loadProfile(
                    binding.parentChildImage,
                    it.imageUrl,
                    it.name
                )
                // bioText is reused for the "currently viewing" line, and its visibility is not
                // changed here.
                binding.bioText.text =
                    getString(R.string.currently_viewing_student, it.name)
            }
        } else if (userType == Constants.UserRole.GUEST) {

            val user = guestDetails?.user

            user?.let {
                binding.nameText.text = it.name
                ImageLoader.loadProfile(binding.profileImage, it.imageUrl, it.name)
            }

            binding.addChildButton.visibility = View.GONE
            binding.guestLayout.visibility = View.VISIBLE

            // The listener is replaced each time this branch runs, so only one handler is active.
            binding.guestSignupButton.setOnClickListener {

                try {
                    Analytics.track("guest_signup_click", HashMap(), this)
                } catch (e: Exception) {
                    Logger.logError(e)
                }

                drawerLayout?.closeDrawers()
                // Navigates as the guest role to the login and registration screen with paramOne
                // set to level_0.
                DeeplinkNavigator.navigate(
                    this,
                    DeeplinkModel().apply {
                        screen = "UTIL_LOGIN_REGISTRATION"
                        paramOne = "level_0"
                    },
                    Constants.UserRole.GUEST.value
                )
            }

            if (user?.bio.isNullOrEmpty()) {
                binding.bioText.visibility = View.GONE
            } else {
                binding.bioText.visibility = View.VISIBLE
                binding.bioText.text = user?.bio
            }

            binding.premiumLayout.visibility = View.GONE
            binding.upgradeButton.visibility = View.GONE
        }
    }

    /**
     * When unknown-source installs are already allowed, the dialog is skipped and the update
     * starts from the org's version and URL. Otherwise the dialog's settings button goes through
     * apkInstallLauncher, which retries the update on RESULT_OK.
     */
    fun showUnknownSourcesDialog(orgDetails: OrganizationDetails) {

        val alertDialog =
            AlertDialog.Builder(this)
                .setCancelable(true)
                .setMessage(getString(R.string.enable_install_unknown_sources))
                .setPositiveButton(getString(R.string.settings_caps)) { _, _ ->

                    val intent =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
                        } else {
                            Intent(Settings.ACTION_SECURITY_SETTINGS)
                        }

                    apkInstallLauncher.launch(intent)
                }
                .create()

        // Cancelling by back press or by touching outside the dialog dismisses it.
        alertDialog.setOnCancelListener { alertDialog.dismiss() }

        if (!AppUpdateHelper.canInstallUnknownSources()) {
            alertDialog.show()
        } else {
            AppUpdateHelper.handleUpdate(
                orgDetails.latestApkVersion,
                orgDetails.apkURL,
                viewModel.updateSheet(),
                this,
                this
            )
        }
    }

    // endregion

}
