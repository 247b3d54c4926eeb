package app.course.overview

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import base.BaseFragment
import co.classplus.app.data.model.batch.overview.BatchDetailsModel
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.data.model.videostore.overview.GetOverviewModel
import co.classplus.app.data.model.videostore.overview.live.UpcomingLiveModel
import co.classplus.app.ui.common.offline.manager.OfflineManager
import co.classplus.app.ui.common.videostore.batchdetail.faculties.StoreFacultiesActivity
import co.classplus.app.ui.common.videostore.batchdetail.overview.EditDeleteAddressActivity
import co.classplus.app.ui.tutor.smsrecharge.SmsRechargeActivity
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import content.CourseContentAdapter
import data.ApiService
import app.course.overview.FragmentCourseOverviewBinding
import disposables.CompositeDisposable
import extensions.isTrue
import java.util.ArrayList
import java.util.HashMap
import javax.inject.Inject
import json.JsonConverter
import liveclass.UpcomingLiveAdapter
import upcoming.live.UpcomingLiveAdapter2
import subjects.Subject
import tracking.AnalyticsTracker
import ui.RecordingEvent
import utils.AppConstants
import app.enums.DeeplinkNavigator
import utils.ShareHelper

class CourseOverviewFragment : BaseFragment(), CourseOverviewView, CourseContentAdapter.ContentPresenterCallback,
    CouponAdapter.LiveClassListener, AddressAdapter.AddressListener, CoownerView.InstallmentListener,
    UpcomingLiveAdapter.UpcomingLiveListener, UpcomingLiveAdapter2.SheetLiveListener,
    MultipleValidityAdapter.OfflineListener {

    /**
     * -1 means no course id has been set. Requests and analytics use it as given.
     */
    private var courseId: Int = -1

    @Inject
    lateinit var presenter: CourseOverviewPresenter<CourseOverviewView>

    private var courseName: String? = null

    private var isFirstLoad = true

    @Inject
    lateinit var analytics: ApiService


    //common view elements
    private var upcomingLiveAdapter: UpcomingLiveAdapter? = null
    private var bundleDelegate: AddressHelper? = null

    private var courseAdapter: CourseAdapter? = null

    private var disposables: CompositeDisposable? = null
    private var eventSubject: Subject<String>? = null

    private var listener: CourseOverviewListener? = null

    private var multipleValidityListAdapter: MultipleValidityAdapter? = null
    private var offlineManager: OfflineManager? = null

    private var hasLiveClasses: Boolean? = null

    //extra params hash map
    private val extraParams: HashMap<String, String> = HashMap()
    private var isLoading = false

    private var offset = 0
    private var isFirstLoad2 = false
    private var bottomSheetAdapter: CoownerView? = null

    private var selectedId: Int? = null

    private var upcomingBottomSheetLiveAdapter: UpcomingLiveAdapter2? = null
    private var batchName: String? = null

    private var overviewModel: GetOverviewModel.OverViewModel? = null

    private var bottomSheet: BottomSheetDialog? = null
    private var contentAdapter: CourseContentAdapter? = null
    private var couponCode: String? = null
    private var selectedContent: ContentBaseModel? = null
    private var pendingContent: ContentBaseModel? = null
    private var progressBar: ProgressBar? = null
    private var liveLoaderLayout: LinearLayout? = null
    private var upcomingRecyclerView: RecyclerView? = null
    private var isSheetLoading = false
    private var couponBottomSheet: BottomSheetDialog? = null

    // sheet with edit, duplicate, share and delete options of a live class
    private var liveOptionsBottomSheet: BottomSheetDialog? = null
    private var addressBottomSheet: BottomSheetDialog? = null
    private var addressAdapter: AddressAdapter? = null
    private var validityBottomSheet: BottomSheetDialog? = null
    private var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    private var bottomSheetView: View? = null
    private var couponAdapter: CouponAdapter? = null
    private var selectedState: GetOverviewModel.States? = null
    private var binding: FragmentCourseOverviewBinding? = null
    /**
     * -1 means no state is selected. The field is nullable, so null is possible as well.
     */
    private var selectedStateId: Int? = -1
    /**
     * -1 means no position is selected.
     */
    private var selectedPosition: Int = -1
    private var shouldRefresh = true

    /**
     * Stores the model, which may be null. All analytics names and the address states are read
     * from it later.
     */
    override fun initializeOverviewData(data: GetOverviewModel.OverViewModel?) {
        overviewModel = data

    }


    override fun returnToCart(it: BottomSheetDialog) {
        // Hides rather than dismisses the coupon sheet, so the same dialog can be shown again. The
        // coupon views are refreshed before the full refresh.
        showToast("Coupon Applied Successfully!", type = ToastType.SUCCESS)
        it.hide()
        refreshCouponViews()
        onRefreshed()
    }

    /*
        Live Classes Section
    * */
    override fun setLiveUpcomingVisibility(visibility: Int) {
    }

    override fun showUpcomingLoader(isLoading: Boolean, isFirst: Boolean) {

    }

    override fun handleUpcomingEmptyData(upcomingList: ArrayList<UpcomingLiveModel>) {

    }

    override fun setUpcomingListData(upcomingList: ArrayList<UpcomingLiveModel>) {
    }

    override fun refreshLiveStateUpdate() {
        loadLiveClasses()
    }

    override fun navigateToFaculties() {
    }


    override fun setLoadingVisibility(isVisible: Boolean) {
    }

    override fun showErrorView(isVisible: Boolean) {
    }

    override fun onEdit(upcomingLiveModel: UpcomingLiveModel, position: Int) {
    }

    override fun onOfflineDataCreated(batchDetails: ArrayList<BatchDetailsModel>) {

    }

    override fun onUpcomingLiveEdit(upcomingLiveModel: UpcomingLiveModel, position: Int) {

    }

    fun showAllLiveClassesSheet() {

    }


    override fun onSheetLiveEdit(upcomingLiveModel: UpcomingLiveModel, position: Int) {

    }

    fun duplicateLiveClass(model: UpcomingLiveModel) {
    }

    fun deleteLiveClass(model: UpcomingLiveModel) {

    }

    fun logLiveClassEvent(eventName: String, courseId: Int, courseName: String?) {

    }

    override fun fetchLiveBatchData(courseId: Int?, limit: Int, offset: Int) {

    }


    override fun loadLiveClasses() {

    }

    override fun showLoader(isLoading: Boolean, isFirst: Boolean) {

    }

    override fun emptyDataEntered(upcomingCount: Int?, liveCount: Int?) {
    }

    override fun setHasLiveData(hasLiveData: Boolean?) {
        // Sets hasLiveClasses to true whatever hasLiveData holds, including false or null, and
        // then always emits a refresh event.
        hasLiveClasses = true
        emitRefreshEvent()
    }

    override fun onRenew(remainingDays: String?, batchName: String?) {
    }

    override fun reloadPdfScreen() {
    }

    /**
     * Does nothing while eventSubject is null, so no refresh event can go out until a subject has
     * been assigned.
     */
    private fun emitRefreshEvent(type: Int? = null) {
        eventSubject?.let {
            presenter.emitToRx(it, RefreshListEvent(true, type))
        }
    }


    override fun isLiveClassesLoading(): Boolean {
        // Always false, so callers that guard on it never skip a load.
        return false
    }

    /*
        Coupon section
    * */
    override fun showCouponAppliedEnrollment() {

    }
    private var couponContainer: LinearLayout? = null
    private var couponLabelView: TextView? = null
    private var couponCodeInput: EditText? = null
    private var couponActionButton: TextView? = null

    override fun addViewBasedOnDetails(offerName: String?, offerObject: ArrayList<OfferResponse>?) {

    }

    override fun showCouponRemoveEnrollment() {

    }

    fun showLiveClassIneligibleSheet(card: BatchDetailsModel.LiveCard) {

    }


    override fun clearedData() {

    }

    override fun onItemClicked(upcomingLiveModel: UpcomingLiveModel, stateId: Int, isClicked: Boolean, validityId: Int) {
    }

    override fun staticExpiry(
        expiry: String?,
        isFreeBatch: String?,
        mrp: String?,
        price: String?,
        paymentPending: String?,
        paymentId: String?,
        isDue: String?,
        paymentText: String?,
        paymentModes: String?,
        dueDate: String?,
        isNoCostEmi: String?,
        popupText: String?,
        offerText: String?,
        paymentModeList: List<String>?
    ) {


    }

    override fun onDownload(upcomingLiveModel: UpcomingLiveModel, stateId: Int, isClicked: Boolean, validityId: Int) {
    }


    override fun getBatchId(): String {
        return ""
    }

    override fun hideOfflineError() {
    }

    override fun showOfflineError(size: Int, title: String) {
    }

    override fun receiveEvent(event: Any?) {
        // observeEvent calls the handler at once with the same event, so this runs in step. Only a
        // RefreshListEvent whose success is exactly true reloads live classes; false, null and
        // every other event type are ignored.
        observeEvent( eventHandler = { event ->
            when (event) {
                is RefreshListEvent -> {
                    if (event.success == true) {
                        loadLiveClasses()
                    }
                }
                else -> null
            }
        }, event)
    }

    override fun onToggleClicked(isRecording: Boolean) {
        // selectedId holds the YES or NO value from AppConstants.YesNo, not a Boolean, so it
        // matches what loadLiveClasses reads for the recording filter.
        if (isRecording) selectedId = AppConstants.YesNo.YES.value else selectedId = AppConstants.YesNo.NO.value
        loadLiveClasses()
    }

    companion object {


        /**
         * packages is accepted but never stored. Only the course id and the name go into the
         * arguments bundle, and a null courseName is stored as a null string.
         */
        fun newInstance(courseId: Int, packages: Boolean, courseName: String? = null): CourseOverviewFragment {
            val bundle = Bundle()
            // The argument keys here must match the reads elsewhere. The live card clicks read
            // "PARAM_COURSE_NAME" back from arguments.
            bundle.putInt("PARAM_COURSE_ID", courseId)
            bundle.putString("PARAM_COURSE_NAME", courseName)
            val fragment = CourseOverviewFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    private fun observeEvent(eventHandler: (Any?) -> Unit, event: Any?) {
        eventHandler(event)
    }

    private fun onRecordingEventReceived(data: Any?) {

        if (data is RecordingEvent) {
            // A null isRecording leaves selectedId as it was, but live classes are still reloaded
            // for any RecordingEvent.
            data.isRecording?.let { if (it) selectedId = AppConstants.YesNo.YES.value else selectedId = AppConstants.YesNo.NO.value }
            loadLiveClasses()
        }
    }

    private fun onSheetEditClicked(upcomingLiveModel: UpcomingLiveModel, position: Int) {
        liveOptionsBottomSheet?.cancel()
        onSheetLiveEdit(upcomingLiveModel, position)
        // The course name for analytics comes from the loaded overview model and is null until
        // initializeOverviewData has run.
        logLiveClassEvent("live_class_edit_click", courseId, overviewModel?.overViewCourseModel?.details?.name)
    }

    private fun onSheetDuplicateClicked(upcomingLiveModel: UpcomingLiveModel) {
        liveOptionsBottomSheet?.cancel()
        duplicateLiveClass(upcomingLiveModel)
        logLiveClassEvent("live_class_duplicate_click", courseId, overviewModel?.overViewCourseModel?.details?.name)
    }

    private fun onSheetShareClicked(upcomingLiveModel: UpcomingLiveModel) {
        liveOptionsBottomSheet?.cancel()
        ShareHelper.getInstance().share(requireContext(), upcomingLiveModel.shareLink)
        logLiveClassEvent("live_class_share_click", courseId, overviewModel?.overViewCourseModel?.details?.name)
    }

    private fun onFacultiesClicked() {
        val intent = Intent(context, StoreFacultiesActivity::class.java)
        intent.putExtra("param_course_id", courseId)
        // Request code 112 marks the faculties result. It must stay distinct from 122, used for
        // the address editor, so the two results can be told apart.
        startActivityForResult(intent, 112)
    }

    private fun onSheetDeleteClicked(upcomingLiveModel: UpcomingLiveModel) {
        // Unlike the other sheet actions, this does not cancel liveOptionsBottomSheet, so the
        // sheet stays open while the delete runs.
        deleteLiveClass(upcomingLiveModel)
        logLiveClassEvent("live_class_delete_click", courseId, overviewModel?.overViewCourseModel?.details?.name)
    }

    private fun onViewAllLiveClicked() {
        showAllLiveClassesSheet()
        // The sheet is shown before the fetch, so the list fills in after it opens. The true flag
        // and the null final argument go to the presenter as given.
        presenter.fetchUpcomingLiveClasses(true, courseId, null)
        AnalyticsTracker.logEvent("live_class_view_all_details", HashMap<String, Any>(), requireContext())
    }

    private fun onSheetCloseClicked() {
        liveOptionsBottomSheet?.cancel()
    }

    private fun onLiveSwipeRefresh() {
        // Skips the reload while a load is already in progress, so swipes do not stack requests.
        // isLiveClassesLoading currently always returns false, so every swipe reloads.
        if (!isLiveClassesLoading()) {
            loadLiveClasses()
        }
    }

    private fun onPopupEditClicked(popupWindow: PopupWindow, upcomingLiveModel: UpcomingLiveModel, position: Int) {
        popupWindow.dismiss()
        onUpcomingLiveEdit(upcomingLiveModel, position)
        logLiveClassEvent("live_class_edit_click", courseId, overviewModel?.overViewCourseModel?.details?.name)
    }

    private fun onEditAddressClicked() {
        val intent = Intent(requireContext(), EditDeleteAddressActivity::class.java)
        // The states are sent as JSON only when present, so the address screen has to cope with
        // the extra being absent.
        if (overviewModel?.overViewCourseModel?.states != null) {
            intent.putExtra("STATE_ADDRESS", JsonConverter().toJson(overviewModel?.overViewCourseModel?.states))
        }
        // Request code 122 marks the address editor result.
        startActivityForResult(intent, 122)
    }

    private fun onPopupDuplicateClicked(popupWindow: PopupWindow, upcomingLiveModel: UpcomingLiveModel) {
        popupWindow.dismiss()
        // Here the event is logged before duplicating, while the sheet path duplicates first.
        // Either order gives the same result unless duplicateLiveClass throws.
        logLiveClassEvent("live_class_duplicate_click", courseId, overviewModel?.overViewCourseModel?.details?.name)
        duplicateLiveClass(upcomingLiveModel)
    }

    private fun onPopupDeleteClicked(popupWindow: PopupWindow, upcomingLiveModel: UpcomingLiveModel) {
        popupWindow.dismiss()
        deleteLiveClass(upcomingLiveModel)
        logLiveClassEvent("live_class_delete_click", courseId, overviewModel?.overViewCourseModel?.details?.name)
    }

    private fun onBottomSheetCloseClicked() {
        bottomSheet?.dismiss()
    }

    private fun onSheetShareOptionClicked(upcomingLiveModel: UpcomingLiveModel) {
        liveOptionsBottomSheet?.cancel()
        ShareHelper.getInstance().share(requireContext(), upcomingLiveModel.shareLink)
        logLiveClassEvent("live_class_share_click", courseId, overviewModel?.overViewCourseModel?.details?.name)
    }

    private fun onRechargeSheetCloseClicked(bottomSheetDialog: BottomSheetDialog) {
        bottomSheetDialog.dismiss()
    }

    private fun onRechargeClicked(liveCard: BatchDetailsModel.LiveCard, bottomSheetDialog: BottomSheetDialog) {
        // The recharge screen opens only when showRechargeButton is exactly 1, but the sheet is
        // dismissed in every case.
        if (liveCard.showRechargeButton == 1) {
            val intent = Intent(requireContext(), SmsRechargeActivity::class.java).putExtra("live", true)
            startActivity(intent)
        }
        bottomSheetDialog.dismiss()
    }

    // rotates the target view along with the running animation
    private fun rotateView(target: View, animator: ValueAnimator) {
        // animatedValue is cast to Float, so the animator driving this must be a float animator
        // (such as ValueAnimator.ofFloat); an int animator makes this cast throw
        // ClassCastException.
        target.rotation = animator.animatedValue as Float
    }

    private fun onLiveCardPrimaryClicked(card: BatchDetailsModel.LiveCard) {
        // Ineligible cards never follow a deeplink and always show the ineligible sheet. An
        // eligible card whose cta1 has no deeplink does nothing.
        if (isTrue(card.isLiveClassEligible)) {
            val deeplink = card.cta1.deeplink
            if (deeplink != null) {
                when (deeplink.screen) {
                    "AGORA_LIVE", "AGORA_NEW" -> {
                        val intent = DeeplinkNavigator.getDeeplinkIntent(requireContext(), deeplink)
                        // The intent can be null; startActivity then gets null. The batch name
                        // extra comes from the course name argument, not from batchName.
                        startActivity(intent?.putExtra("PARAM_BATCH_NAME", arguments?.getString("PARAM_COURSE_NAME")))
                    }
                    else -> {
                        val context = requireContext()
                        // Only non-Agora deeplinks are tagged with the course click source. Agora
                        // screens open through a direct intent with no click source set.
                        deeplink.clickSource = AppConstants.ClickSource.COURSE.value.toString()
                        DeeplinkNavigator.openDeeplink(context, deeplink)
                    }
                }
            }
        } else {
            showLiveClassIneligibleSheet(card)
        }
    }

    private fun onLiveCardSecondaryClicked(card: BatchDetailsModel.LiveCard) {
        if (isTrue(card.isLiveClassEligible)) {
            // Same rules as the primary click but uses cta2. Keep both handlers in step when
            // changing the screen routing.
            val deeplink = card.cta2.deeplink
            if (deeplink != null) {
                when (deeplink.screen) {
                    "AGORA_LIVE", "AGORA_NEW" -> {
                        val intent = DeeplinkNavigator.getDeeplinkIntent(requireContext(), deeplink)
                        startActivity(intent?.putExtra("PARAM_BATCH_NAME", arguments?.getString("PARAM_COURSE_NAME")))
                    }
                    else -> {
                        val context = requireContext()
                        deeplink.clickSource = AppConstants.ClickSource.COURSE.value.toString()
                        DeeplinkNavigator.openDeeplink(context, deeplink)
                    }
                }
            }
        } else {
            showLiveClassIneligibleSheet(card)
        }
    }
}
