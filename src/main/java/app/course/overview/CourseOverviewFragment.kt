/*
 * Renders a course overview screen and turns its taps into navigation, coupon, checkout,
 * live-class and download actions. The injected presenter fetches data and calls back into
 * showOverview, onCouponsLoaded, onCouponsResult, showCouponDetails and the other view methods,
 * which fill the CouponSheetBinding views and attach click handlers. State such as overviewModel,
 * couponLabelText, couponRedeemId, addressId and promotedValidityId stays on the fragment between
 * those callbacks, and later click handlers and startCheckout read it. Bottom sheets are built on
 * demand, and several of them are stored in the shared bottomSheetDialog field, so building one
 * replaces the reference to the previous one. Screens opened for a result come back through
 * onActivityResult by request code, and permission results replay the action saved before the
 * request; the host activity must implement CourseOverviewListener, which receives checkout,
 * sharing and price updates.
 */
package app.course.overview

import analytics.Analytics
import android.Manifest
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.text.Annotation
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.TextPaint
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.enums.Constants
import app.enums.Constants.YesNoInvalid
import app.enums.CountFormatter
import app.enums.CurrencyFormatter
import app.enums.DateUtils2
import app.enums.DeeplinkNavigator
import app.enums.ImageLoader
import app.enums.Logger
import app.enums.ShareHelperFactory
import base.BaseFragment
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.base.NameId
import co.classplus.app.data.model.base.UserBaseModel
import co.classplus.app.data.model.batch.overview.BatchDetailsModel
import co.classplus.app.data.model.chat.DbParticipant
import co.classplus.app.data.model.chatV2.events.DownloadSocketEvent
import co.classplus.app.data.model.chatV2.events.DownloadUpdateSocketEvent
import co.classplus.app.data.model.common.deeplink.DeeplinkModel
import co.classplus.app.data.model.videostore.categories.CategoryResponseModel
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.data.model.videostore.course.CourseBaseModel
import co.classplus.app.data.model.videostore.course.CourseFooterModel
import co.classplus.app.data.model.videostore.course.CourseListModel
import co.classplus.app.data.model.videostore.overview.CouponLabelModel
import co.classplus.app.data.model.videostore.overview.CouponPriceDetail
import co.classplus.app.data.model.videostore.overview.CouponsModel
import co.classplus.app.data.model.videostore.overview.CourseCouponsModel
import co.classplus.app.data.model.videostore.overview.CourseMaxCouponModel
import co.classplus.app.data.model.videostore.overview.CourseMaxDiscountCouponModel
import co.classplus.app.data.model.videostore.overview.GetOverviewModel
import co.classplus.app.data.model.videostore.overview.PriceBreakupModel
import co.classplus.app.data.model.videostore.overview.ResalePricingModel
import co.classplus.app.data.model.videostore.overview.faculty.FacultiesInfoModel
import co.classplus.app.data.model.videostore.overview.live.UpcomingLiveModel
import co.classplus.app.ui.base.UiState
import co.classplus.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.classplus.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.classplus.app.ui.common.offline.manager.OfflineManager
import co.classplus.app.ui.common.offline.player.OnlineExoPlayerActivity
import co.classplus.app.ui.common.pdfview.PdfViewerActivity
import co.classplus.app.ui.common.videostore.batchdetail.ContentActivity
import co.classplus.app.ui.common.videostore.batchdetail.OnlineBatchDetailActivity
import co.classplus.app.ui.common.videostore.batchdetail.faculties.StoreFacultiesActivity
import co.classplus.app.ui.common.videostore.batchdetail.overview.AddAddressActivity
import co.classplus.app.ui.common.videostore.batchdetail.overview.EditDeleteAddressActivity
import co.classplus.app.ui.common.videostore.batchdetail.overview.permissions.CourseResellPermissionsActivity
import co.classplus.app.ui.common.videostore.recommendCourse.RecommendCourseActivity
import co.classplus.app.ui.common.videostore.teststats.StoreTestStatsActivity
import co.classplus.app.ui.student.cms.instructions.InstructionsActivity
import co.classplus.app.ui.student.cms.web.CMSWebviewActivity
import co.classplus.app.ui.tutor.batchdetails.resources.playvideo.PlayVideoActivity
import co.classplus.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import co.classplus.app.ui.tutor.smsrecharge.SmsRechargeActivity
import co.jarvis.seth.R
import co.jarvis.seth.databinding.CouponSheetBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import content.ContentAdapter
import core.LoadingState
import coupons.AvailableCoupon
import coupons.AvailableCouponsAdapter
import data.ApiService
import decoration.SpaceItemDecoration
import dialogs.ConfirmationDialog
import dialogs.MessageDialog
import fc.CouponAdapter as ResellerCouponAdapter
import fc.CouponModel
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import javax.inject.Inject
import kotlin.math.roundToInt
import resources.ResourceUtils
import ui.RecordingEvent
import upcoming.live.UpcomingLiveAdapter
import upcoming.live.UpcomingLiveListAdapter
import util.TestAccessHelper
import utils.hideGone
import utils.isGreaterThan
import utils.isInvalid
import utils.isNo
import utils.isNotEmpty
import utils.isNotInvalid
import utils.isNotTrue
import utils.isTrue
import utils.isYes
import utils.toVisibleOrGone

/**
 * Besides the presenter's view contract, the class is the callback target for the content, coupon,
 * student coupon, co-owner, upcoming live, upcoming list and validity adapters; each of those
 * adapters is created with this fragment as its listener, so their item events arrive as the
 * overrides below.
 */
class CourseOverviewFragment : BaseFragment(), CourseOverviewView, ContentAdapter.ContentAdapterCallback,
    CouponAdapter.LiveClassListener, StudentCouponAdapter.ApplyCouponListener, CoownerAdapter.CoownerListener,
    UpcomingLiveAdapter.UpcomingLiveListener, UpcomingLiveListAdapter.SheetLiveListener,
    MultipleValidityAdapter.ValidityListener {

    /**
     * Stays -1 until setUp reads PARAM_COURSE_ID from the arguments. Every presenter request and
     * analytics map uses it, and trackCourseEvent leaves course_id out while it is still -1.
     */
    private var courseId: Int = -1

    /**
     * Filled by getFragmentComponent().inject in setupViews. The JvmName on the getter keeps the
     * generated getPresenter() from clashing with the explicit getPresenter() function declared
     * near the end of the class.
     */
    @get:JvmName("presenterField")
    @Inject
    lateinit var presenter: CourseOverviewPresenter<CourseOverviewView>

    /**
     * Text of the coupon label from the last onCouponsLoaded; it becomes "" when no coupon is
     * applied. It is handed to openCheckoutSummary and to onCouponStateUpdated, and
     * onCouponSelected passes it as the third argument of applyCoupon.
     */
    private var couponLabelText: String? = null

    /**
     * True only until the first loadCourseData runs; that call passes it to fetchOverview and
     * setLoadingState and then clears it, so only the first fetch is marked as the initial one.
     */
    private var isFirstLoad = true

    //common view elements
    private var upcomingLiveAdapter: UpcomingLiveAdapter? = null
    /**
     * Created empty by setupStudentCouponSheet, which only runs for students. showCouponDetails
     * pushes coupon lists into it only while studentCouponSheet exists.
     */
    private var studentCouponAdapter: StudentCouponAdapter? = null

    /**
     * Built in setupCourseList with a listener that opens a course or hands a checkout link to the
     * presenter; showOverview fills it from cardData and onCourseUpdated replaces single rows.
     */
    private var courseAdapter: CourseAdapter? = null

    /**
     * Holds the socket-event and bus subscriptions that setUp creates; onDestroy disposes them so
     * neither keeps calling into a destroyed fragment.
     */
    private var disposables: CompositeDisposable? = null
    /**
     * Created in setUp. emitRefreshEvent sends RefreshListEvent through the presenter on it;
     * before setUp it is null and emitting does nothing.
     */
    private var eventSubject: Subject<String>? = null

    /**
     * The host activity, stored in onAttach once it is confirmed to implement
     * CourseOverviewListener. Calls through it are null-safe, so they are skipped while the
     * fragment is detached.
     */
    private var listener: CourseOverviewListener? = null

    /**
     * Taken from the application object in setupViews. showOverview hands it to each new
     * ContentAdapter, and onDownloadClick asks it whether a URL is already downloaded before
     * starting one.
     */
    private var offlineManager: OfflineManager? = null

    /**
     * Besides setHasLiveData, onDownloadRequested stores its fromStorage flag here, and permission
     * request 73 reads it back; while it is null that deferred start is skipped.
     */
    private var hasLiveClasses: Boolean? = null

    //extra params hash map
    private val extraParams: HashMap<String, String> = HashMap()
    /**
     * Set in showOverview to whether metadata.isPurchased is YES. It is passed to the upcoming
     * live adapter and both shareCourse paths, and it hides the change-address link when true.
     */
    private var isLoading = false

    private var offset = 0
    /**
     * Set in onPause so that coming back reloads the overview in onResume. The address result 123
     * clears it before checkout starts, so returning from that flow does not trigger a reload.
     */
    private var reloadOnResume = false
    private var coownerAdapter: CoownerAdapter? = null

    /**
     * Holds YES or NO from the recording toggle or a RecordingEvent; loadCourseData passes it as
     * the third argument of fetchOverview, so the next fetch reflects the last toggle.
     */
    private var selectedId: Int? = null

    /**
     * Set by showOverview only when the course shareUrl is non-empty. shareCourse(name) and
     * copyLinkToClipboard act only when it is non-empty.
     */
    private var courseShareUrl: String? = null

    /**
     * Last overview received, stored by initializeOverviewData and again by showOverview. Most
     * click handlers read course name, metadata and price fields from it at tap time rather than
     * from the values at bind time.
     */
    private var overviewModel: GetOverviewModel.OverViewModel? = null

    /**
     * The available-coupons sheet built by setupAvailableCouponSheet on the tutor path of
     * showCouponSheets; onDismissInfoDialog and onBottomSheetCloseClicked close it.
     */
    private var bottomSheet: BottomSheetDialog? = null
    private var couponCode: String? = null
    private var selectedContent: ContentBaseModel? = null
    /**
     * Content saved by onDownloadRequested while storage permission is requested; a grant for
     * request 73 starts it.
     */
    private var pendingContent: ContentBaseModel? = null
    private var progressBar: ProgressBar? = null
    private var liveLoaderLayout: LinearLayout? = null
    private var upcomingRecyclerView: RecyclerView? = null
    private var isSheetLoading = false
    private var couponBottomSheet: BottomSheetDialog? = null

    // sheet with edit, duplicate, share and delete options of a live class
    private var liveOptionsBottomSheet: BottomSheetDialog? = null
    private var addressBottomSheet: BottomSheetDialog? = null
    private var validityBottomSheet: BottomSheetDialog? = null
    /**
     * Behaviour of the reseller coupon sheet's container, created in setUpCouponSheet in the
     * hidden state; onOpenBottomSheet expands it.
     */
    private var bottomSheetBehavior: BottomSheetBehavior<*>? = null
    private var bottomSheetView: View? = null
    /**
     * Created in showCouponSheets only on the tutor path, so for students it stays null and the
     * coupon-list updates in onCouponsResult and showCouponDetails are skipped.
     */
    private var couponAdapter: CouponAdapter? = null
    /**
     * Purchase state taken from showOverview's saved state or from showPurchasingState;
     * showOverview uses its name for the purchasing-in label.
     */
    private var selectedState: GetOverviewModel.States? = null
    private var selectedStateId: Int? = -1
    private var selectedPosition: Int = -1
    private var shouldRefresh = true

    /**
     * Only stores the model; drawing happens in showOverview, which stores it again, so click
     * handlers can read it before the first render.
     */
    override fun initializeOverviewData(data: GetOverviewModel.OverViewModel?) {
        overviewModel = data

    }

    /**
     * The coupon sheet passed in is hidden rather than dismissed. couponAdapter is redrawn with
     * its current list, and reloadData shows the swipe spinner and fetches the overview again so
     * prices reflect the applied coupon.
     */
    override fun returnToCart(it: BottomSheetDialog) {
        showToast("Coupon Applied Successfully!")
        it.hide()
        couponAdapter?.notifyDataSetChanged()
        reloadData()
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

    /**
     * Forwards to onEditLive, which opens the live-class editor with request code 104; a RESULT_OK
     * from it reloads the course data.
     */
    override fun onUpcomingLiveEdit(upcomingLiveModel: UpcomingLiveModel, position: Int) {
        onEditLive(upcomingLiveModel, position)
    }

    /**
     * Only builds and shows the sheet; onViewAllLiveClicked issues the fetch that fills it.
     */
    fun showAllLiveClassesSheet() {
        showUpcomingLiveList()
    }

    /**
     * Goes through onEditItem, which, unlike onEditLive, also dismisses bottomSheetDialog if it is
     * showing, since this edit starts from the upcoming list sheet.
     */
    override fun onSheetLiveEdit(upcomingLiveModel: UpcomingLiveModel, position: Int) {
        onEditItem(upcomingLiveModel, position)
    }

    /**
     * Opens the live-class editor in duplicate mode with the course as entity id. It uses request
     * code 104, so a RESULT_OK reloads the course data as after an edit.
     */
    fun duplicateLiveClass(model: UpcomingLiveModel) {
        startActivityForResult(AgoraLiveClassesActivity.createIntent(requireContext(), Constants.ScopeLevel.MULTIPLE_COURSE.value.toString(),
            model.id.toString(), model.liveCard?.isAgora, isDuplicate = true).putExtra("PARAM_ENTITY_ID", courseId), 104)
    }

    /**
     * Only asks for confirmation; the deletion request is sent from the dialog's positive button,
     * and onLiveClassDeleted then reloads the course.
     */
    fun deleteLiveClass(model: UpcomingLiveModel) {
        confirmDeleteLiveClass(model)
    }

    /**
     * trackEvent takes the course name from overviewModel and does not read courseName, so the
     * logged name is the one of the loaded overview.
     */
    fun logLiveClassEvent(eventName: String, courseId: Int, courseName: String?) {
        trackEvent(eventName, courseId, courseName)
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
        hasLiveClasses = true
        emitRefreshEvent()
    }

    override fun onRenew(remainingDays: String?, batchName: String?) {
    }

    override fun reloadPdfScreen() {
    }

    /**
     * Does nothing until setUp has created eventSubject. The type defaults to null, so
     * RefreshListEvent carries no type unless a caller passes one.
     */
    private fun emitRefreshEvent(type: Int? = null) {
        eventSubject?.let {
            presenter.emitToRx(it, RefreshListEvent(true, type))
        }
    }

    override fun isLiveClassesLoading(): Boolean {
        return false
    }

    /*
        Coupon section
    * */
    override fun showCouponAppliedEnrollment() {

    }
    /**
     * These four views belong to the student coupon sheet and are found in
     * setupStudentCouponSheet; they stay null until then, which is why showCouponDetails and
     * onCouponApplyClick touch them through safe calls.
     */
    private var couponContainer: LinearLayout? = null
    private var couponLabelView: TextView? = null
    private var couponCodeInput: EditText? = null
    private var couponActionButton: TextView? = null

    override fun addViewBasedOnDetails(offerName: String?, offerObject: ArrayList<OfferResponse>?) {

    }

    override fun showCouponRemoveEnrollment() {

    }

    /**
     * A card the user may not open leads here; the sheet either offers a recharge or only an OK
     * button, depending on showRechargeButton.
     */
    fun showLiveClassIneligibleSheet(card: BatchDetailsModel.LiveCard) {
        showBuyBottomSheet(card)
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

    /**
     * Only a RefreshListEvent whose success is true triggers a reload; any other event, or a false
     * or null success, is ignored.
     */
    override fun receiveEvent(event: Any?) {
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

    /**
     * selectedId is read by the next loadCourseData, which passes it to fetchOverview.
     */
    override fun onToggleClicked(isRecording: Boolean) {
        if (isRecording) selectedId = Constants.YesNoInvalid.YES.value else selectedId = Constants.YesNoInvalid.NO.value
        loadLiveClasses()
    }

    /**
     * Runs the handler with the event directly; there is no subscription or threading here.
     */
    private fun observeEvent(eventHandler: (Any?) -> Unit, event: Any?) {
        eventHandler(event)
    }

    /**
     * Every item from the application bus arrives here; only a RecordingEvent acts. A null
     * isRecording leaves selectedId unchanged but still reloads.
     */
    private fun onRecordingEventReceived(data: Any?) {

        if (data is RecordingEvent) {
            data.isRecording?.let { if (it) selectedId = Constants.YesNoInvalid.YES.value else selectedId = Constants.YesNoInvalid.NO.value }
            loadLiveClasses()
        }
    }

    /**
     * The options sheet is cancelled before the editor opens, so it is not left behind the new
     * screen.
     */
    private fun onSheetEditClicked(upcomingLiveModel: UpcomingLiveModel, position: Int) {
        liveOptionsBottomSheet?.cancel()
        onSheetLiveEdit(upcomingLiveModel, position)
        logLiveClassEvent("live_class_edit_click", courseId, overviewModel?.overViewCourseModel?.details?.name)
    }

    private fun onSheetDuplicateClicked(upcomingLiveModel: UpcomingLiveModel) {
        liveOptionsBottomSheet?.cancel()
        duplicateLiveClass(upcomingLiveModel)
        logLiveClassEvent("live_class_duplicate_click", courseId, overviewModel?.overViewCourseModel?.details?.name)
    }

    private fun onSheetShareClicked(upcomingLiveModel: UpcomingLiveModel) {
        liveOptionsBottomSheet?.cancel()
        ShareHelperFactory.create().shareLink(requireContext(), upcomingLiveModel.shareLink, null)
        logLiveClassEvent("live_class_share_click", courseId, overviewModel?.overViewCourseModel?.details?.name)
    }

    /**
     * Request code 112 makes a RESULT_OK from the faculties screen reload the course;
     * onFacultiesLoaded opens the same screen with the same code.
     */
    private fun onFacultiesClicked() {
        val intent = Intent(context, StoreFacultiesActivity::class.java)
        intent.putExtra("param_course_id", courseId)
        startActivityForResult(intent, 112)
    }

    /**
     * The options sheet stays open here; the confirmation dialog's positive button cancels it
     * together with bottomSheetDialog.
     */
    private fun onSheetDeleteClicked(upcomingLiveModel: UpcomingLiveModel) {
        deleteLiveClass(upcomingLiveModel)
        logLiveClassEvent("live_class_delete_click", courseId, overviewModel?.overViewCourseModel?.details?.name)
    }

    /**
     * The sheet is built first so that upcomingProgressBar and upcomingBottomSheetLiveAdapter
     * exist before the fetch result reaches onUpcomingLiveLoaded, which checks that both are
     * initialised.
     */
    private fun onViewAllLiveClicked() {
        showAllLiveClassesSheet()
        presenter.fetchUpcomingLiveClasses(true, courseId, null)
        Analytics.track("live_class_view_all_details", HashMap<String, Any>(), requireContext())
    }

    private fun onSheetCloseClicked() {
        liveOptionsBottomSheet?.cancel()
    }

    /**
     * Skips the reload while live classes are reported as loading.
     */
    private fun onLiveSwipeRefresh() {
        if (!isLiveClassesLoading()) {
            loadLiveClasses()
        }
    }

    private fun onPopupEditClicked(popupWindow: PopupWindow, upcomingLiveModel: UpcomingLiveModel, position: Int) {
        popupWindow.dismiss()
        onUpcomingLiveEdit(upcomingLiveModel, position)
        logLiveClassEvent("live_class_edit_click", courseId, overviewModel?.overViewCourseModel?.details?.name)
    }

    /**
     * The course states go along as JSON when present. Request 122 makes a RESULT_OK store the
     * returned ADDRESS_ID and reload, and RESULT_CANCELED reloads as well.
     */
    private fun onEditAddressClicked() {
        val intent = Intent(requireContext(), EditDeleteAddressActivity::class.java)
        if (overviewModel?.overViewCourseModel?.states != null) {
            intent.putExtra("STATE_ADDRESS", Gson().toJson(overviewModel?.overViewCourseModel?.states))
        }
        startActivityForResult(intent, 122)
    }

    private fun onPopupDuplicateClicked(popupWindow: PopupWindow, upcomingLiveModel: UpcomingLiveModel) {
        popupWindow.dismiss()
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
        ShareHelperFactory.create().shareLink(requireContext(), upcomingLiveModel.shareLink, null)
        logLiveClassEvent("live_class_share_click", courseId, overviewModel?.overViewCourseModel?.details?.name)
    }

    private fun onRechargeSheetCloseClicked(bottomSheetDialog: BottomSheetDialog) {
        bottomSheetDialog.dismiss()
    }

    /**
     * Only a card with showRechargeButton equal to 1 opens the recharge screen with the live flag;
     * the sheet is dismissed in both cases, so on other cards the button simply closes it.
     */
    private fun onRechargeClicked(liveCard: BatchDetailsModel.LiveCard, bottomSheetDialog: BottomSheetDialog) {
        if (liveCard.showRechargeButton == 1) {
            val intent = Intent(requireContext(), SmsRechargeActivity::class.java).putExtra("live", true)
            startActivity(intent)
        }
        bottomSheetDialog.dismiss()
    }

    // rotates the target view along with the running animation
    private fun rotateView(target: View, animator: ValueAnimator) {
        target.rotation = animator.animatedValue as Float
    }

    /**
     * An eligible card with no cta1 deeplink does nothing, while an ineligible card always gets
     * the explanation sheet whatever its deeplink.
     */
    private fun onLiveCardPrimaryClicked(card: BatchDetailsModel.LiveCard) {
        if (isYes(card.isLiveClassEligible)) {
            val deeplink = card.cta1.deeplink
            if (deeplink != null) {
                when (deeplink.screen) {
                    "AGORA_LIVE", "AGORA_NEW" -> {
                        val intent = DeeplinkNavigator.getDeeplinkIntent(requireContext(), deeplink)
                        // A screen the app can't open gives no intent, and nothing opens. The batch
                        // name extra comes from the course name argument.
                        intent?.putExtra("PARAM_BATCH_NAME", arguments?.getString("PARAM_COURSE_NAME"))?.let { startActivity(it) }
                    }
                    else -> {
                        val context = requireContext()
                        // clickSource is written into the card's own deeplink object, so the value
                        // stays on it for later taps.
                        deeplink.clickSource = Constants.EntityScope.COURSE.value.toString()
                        DeeplinkNavigator.navigate(context, deeplink)
                    }
                }
            }
        } else {
            showLiveClassIneligibleSheet(card)
        }
    }

    /**
     * Same flow as the primary action but driven by cta2, so the two buttons can lead to different
     * screens for the same card.
     */
    private fun onLiveCardSecondaryClicked(card: BatchDetailsModel.LiveCard) {
        if (isYes(card.isLiveClassEligible)) {
            val deeplink = card.cta2.deeplink
            if (deeplink != null) {
                when (deeplink.screen) {
                    "AGORA_LIVE", "AGORA_NEW" -> {
                        val intent = DeeplinkNavigator.getDeeplinkIntent(requireContext(), deeplink)
                        intent?.putExtra("PARAM_BATCH_NAME", arguments?.getString("PARAM_COURSE_NAME"))?.let { startActivity(it) }
                    }
                    else -> {
                        val context = requireContext()
                        deeplink.clickSource = Constants.EntityScope.COURSE.value.toString()
                        DeeplinkNavigator.navigate(context, deeplink)
                    }
                }
            }
        } else {
            showLiveClassIneligibleSheet(card)
        }
    }

    /**
     * Redeem id from the last onCouponsLoaded label, or "" when none was applied;
     * onCouponApplyClick sends it with the code typed into the sheet.
     */
    private var couponRedeemId: String? = null
    private var contentBaseModel: ContentBaseModel? = null
    /**
     * Shared by the restriction, recipient, pricing breakup, resale pricing, trial purchase and
     * upcoming list sheets. Each builder replaces the reference, so dismiss and show handlers act
     * on whichever sheet was assigned last.
     */
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Exists only after setupStudentCouponSheet, which runs on the student path of
     * showCouponSheets; for tutors the show and dismiss calls on it do nothing.
     */
    private var studentCouponSheet: BottomSheetDialog? = null
    private var resellerCouponSheet: BottomSheetDialog? = null
    private var rootView: View? = null
    /**
     * Created in showOverview only when the course has no payment summary; onCouponsLoaded,
     * showCouponDetails, showCoupons and showGuestPriceDetails push rows into it.
     */
    private var priceDetailAdapter: PriceBreakdownAdapter? = null
    /**
     * Starts at -1. showOverview resets it to null and then takes the student's saved delivery
     * address id, and results 122 and 123 take ADDRESS_ID from the returned intent. Whether it is
     * invalid decides between the add and the edit address screens.
     */
    private var addressId: Int? = -1

    /**
     * The handlers in here receive the fragment as a parameter and, being inside the class, read
     * its private state such as courseId, overviewModel and the coupon views.
     */
    companion object {

        /**
         * The action label decides the path: a label equal to the remove string, ignoring case,
         * removes the applied coupon; any other label opens the coupon list by starting checkout
         * for the course, with no validity position, and shows the student sheet.
         */
        fun onCouponActionClick(
            actionLabel: String,
            fragment: CourseOverviewFragment,
            text: CouponLabelModel?,
            view: View?,
        ) {
            if (actionLabel.equals(fragment.getString(R.string.remove_caps), true)) {
                try {
                    // Analytics sits in its own try block so a tracking failure cannot stop the
                    // removal that follows.
                    val extraParams = HashMap<String, Any?>().apply {
                        put("course_id", fragment.courseId)
                        text?.text?.let { put("coupon_code", it) }
                    }
                    Analytics.track("course_coupon_removed", extraParams, fragment.requireContext())
                } catch (_: Exception) {
                }
                // The removal event is already logged at this point, so it is recorded even when
                // the label lacks a code or redeem id and nothing is removed.
                if (text?.text == null || text.redeemId == null) return
                fragment.getPresenter()
                    .removeCoupon(text.text!!, text.redeemId!!)
            } else {
                HashMap<String, Any?>().apply {
                    put("course_id", fragment.courseId)
                }.also { map ->
                    Analytics.track("course_coupons_list_view", map, fragment.requireContext())
                }
                fragment.getPresenter()
                    .startCheckoutWithBundle(
                        true,
                        fragment.courseId,
                        fragment.overviewModel?.overViewCourseModel?.multipleValiditySelected.isYes(),
                        -1,
                        fragment.overviewModel?.overViewCourseModel?.metadata?.bundleData?.bundleId
                    )
                // studentCouponSheet is null for tutors, so on that path only the checkout request
                // is sent.
                fragment.studentCouponSheet?.show()
            }
        }

        /**
         * The button's current text picks the action: the apply string sends the typed code, the
         * remove string removes the coupon in couponsModel's label; any other text does nothing.
         */
        fun onCouponApplyClick(
            textView: TextView,
            fragment: CourseOverviewFragment,
            couponsModel: CourseCouponsModel,
            path: View?,
        ) {
            val buttonLabel = textView.text.toString()
            if (buttonLabel.equals(fragment.getString(R.string.apply_caps), true)) {
                try {
                    val extraParams = HashMap<String, Any?>().apply {
                        put("course_id", fragment.courseId)
                        couponsModel.data?.label?.code?.let { put("coupon_code", it) }
                        put("coupon_name", couponsModel.data?.label?.text ?: "")
                    }
                    Analytics.track("course_coupon_applied", extraParams, fragment.requireContext())
                } catch (_: Exception) {
                }
                // An input holding only whitespace counts as empty and shows the enter-code toast
                // instead of sending a request.
                if (fragment.couponCodeInput?.text.toString().isBlank().not()) {
                    fragment.getPresenter().applyCoupon(
                        fragment.couponCodeInput?.text.toString(),
                        fragment.courseId,
                        fragment.couponRedeemId
                    )
                    // The field is upper-cased after applyCoupon has already been called with the
                    // text as typed, so the request carries the original case.
                    fragment.couponCodeInput?.let { it.setText(it.text.toString().uppercase(Locale.getDefault())) }
                    // setText puts the cursor at the start, so it is moved to the end of the new
                    // text.
                    fragment.couponCodeInput?.setSelection(fragment.couponCodeInput?.text.toString().length)
                } else {
                    fragment.showToast(fragment.getString(R.string.enter_coupon_code))
                }
            } else if (buttonLabel.equals(fragment.getString(R.string.remove_caps), true)) {
                try {
                    val extraParams = HashMap<String, Any?>().apply {
                        put("course_id", fragment.courseId)
                        couponsModel.data?.label?.code?.let { put("coupon_code", it) }
                    }
                    Analytics.track("course_coupon_removed", extraParams, fragment.requireContext())
                } catch (_: Exception) {
                }
                // As in onCouponActionClick, the removal event is logged before this check, so it
                // is sent even when nothing can be removed.
                if (couponsModel.data?.label?.code == null || couponsModel.data?.label?.redeemId == null) return
                fragment.getPresenter()
                    .removeCoupon(couponsModel.data?.label?.code!!, couponsModel.data?.label?.redeemId!!)
                fragment.couponCodeInput?.let { it.setText(it.text.toString().uppercase(Locale.getDefault())) }
                fragment.couponCodeInput?.setSelection(fragment.couponCodeInput?.text.toString().length)
            }
        }

        /**
         * Run when a scheduled card's start time is reached. Both views are made visible first;
         * join-now wins over go-live, and if the presenter allows neither they keep their previous
         * text.
         */
        fun updateJoinButton(
            view1: TextView,
            view: TextView,
            f: CourseOverviewFragment,
        ) {
            view1.visibility = View.VISIBLE
            view.visibility = View.VISIBLE
            if (f.getPresenter().canJoinNow()) {
                view1.text = f.getString(R.string.join_now).uppercase(Locale.getDefault())
                view.text = f.getString(R.string.click_on_join_now)
            } else if (f.getPresenter().canGoLive()) {
                view1.text = f.getString(R.string.go_live).uppercase(Locale.getDefault())
                view.text = f.getString(R.string.click_on_go_live)
            }
        }

        fun onLiveCardClick(
            f: CourseOverviewFragment,
            it: BatchDetailsModel.LiveCard,
            itemView: View?,
        ) {
            // The go-live event is logged before eligibility is checked, so it is sent even when
            // the buy sheet opens instead.
            if (f.getPresenter().canGoLive()) {
                val extraParams = HashMap<String, Any?>().apply {
                    put("course_id", f.courseId)
                    f.overviewModel?.overViewCourseModel?.details?.name?.let { put("course_name", it) }
                }
                Analytics.track("course_go_live", extraParams, f.requireContext())
            }
            if (it.isLiveClassEligible.isYes()) {
                if (it.cta.deeplink != null) {
                    // For an existing session, paramThree carries isExistingSession as text so the
                    // target screen receives it.
                    if (it.cta.isExistingSession == Constants.YesNoInvalid.YES.value) {
                        it.cta.deeplink!!.paramThree = it.cta.isExistingSession.toString()
                    }
                    // These two screens are started through an explicit intent so the course name
                    // from the arguments can be attached; if getDeeplinkIntent returns null, nothing
                    // opens.
                    if (it.cta.deeplink?.screen == "AGORA_LIVE" || it.cta.deeplink?.screen == "AGORA_NEW") {
                        DeeplinkNavigator.getDeeplinkIntent(f.requireContext(), it.cta.deeplink!!)
                            ?.putExtra("PARAM_BATCH_NAME", f.arguments?.getString("PARAM_COURSE_NAME"))
                            ?.let { intent -> f.startActivity(intent) }
                    } else {
                        DeeplinkNavigator.navigate(
                            f.requireContext(),
                            it.cta.deeplink!!.apply { clickSource = Constants.EntityScope.COURSE.value.toString() }
                        )
                    }
                }
            } else f.showBuyBottomSheet(it)
        }

        /**
         * Tapping the card body: a card without cta does nothing, an eligible card without a
         * deeplink does nothing, and an ineligible card gets the buy sheet.
         */
        fun onLiveCardAction(
            it: BatchDetailsModel.LiveCard,
            f: CourseOverviewFragment,
            v: View?,
        ) {
            if (it.cta == null) return
            if (it.isLiveClassEligible.isYes()) {
                if (it.cta.deeplink == null) return
                if (it.cta.deeplink?.screen == "AGORA_LIVE" || it.cta.deeplink?.screen == "AGORA_NEW") {
                    DeeplinkNavigator.getDeeplinkIntent(f.requireContext(), it.cta.deeplink!!)
                        ?.putExtra("PARAM_BATCH_NAME", f.arguments?.getString("PARAM_COURSE_NAME"))
                        ?.let { intent -> f.startActivity(intent) }
                } else {
                    DeeplinkNavigator.navigate(
                        f.requireContext(),
                        it.cta.deeplink!!.apply { clickSource = Constants.EntityScope.COURSE.value.toString() }
                    )
                }
            } else f.showBuyBottomSheet(it)
        }

        /**
         * A certificate without a deeplink makes the row a no-op.
         */
        fun onCertificateClick(
            it: GetOverviewModel.CertificateDetail?,
            f: CourseOverviewFragment,
            v: View?,
        ) {
            it?.deeplink?.let {
                DeeplinkNavigator.navigate(f.requireContext(), it, null)
            }
        }

        /**
         * The same analytics map built in showOverview is logged, so this event carries the course
         * properties; the deeplink opens only if present.
         */
        fun onInstallmentsClick(
            properties: HashMap<String, Any>,
            f: CourseOverviewFragment,
            it: GetOverviewModel.InstallmentsData?,
            view: View?,
        ) {
            Analytics.track("course_pay_via_installments", properties, f.requireContext())
            it?.deeplink?.let {
                DeeplinkNavigator.navigate(f.requireContext(), it, null)
            }
        }

        /**
         * Used by the tutor installment card; unlike the student card it logs no analytics.
         */
        fun onInstallmentsDataClick(
            it: GetOverviewModel.InstallmentsData?,
            f: CourseOverviewFragment,
            view: View?,
        ) {
            it?.deeplink?.let {
                DeeplinkNavigator.navigate(f.requireContext(), it, null)
            }
        }

        fun onInstallmentEmblemClick(
            properties: HashMap<String, Any>,
            f: CourseOverviewFragment,
            it: GetOverviewModel.InstallmentEmblem?,
            view: View?,
        ) {
            Analytics.track("course_pay_via_installments", properties, f.requireContext())
            it?.deeplink?.let {
                DeeplinkNavigator.navigate(f.requireContext(), it, null)
            }
        }

        /**
         * When the course asks for share objects, the social links go to the listener and nothing
         * is shared if they are missing. Otherwise the event is logged and the share helper is
         * called with the purchase flag held in isLoading.
         */
        fun onShareClick(
            it: GetOverviewModel.OverViewModel?,
            f: CourseOverviewFragment,
            v: View?,
        ) {
            if (it?.overViewCourseModel?.metadata?.toShowShareObjects.isYes()) {
                val socialLinks = it?.overViewCourseModel?.socialLinks ?: return
                f.listener?.showShareOptions(socialLinks)
            } else {
                (HashMap<String, Any?>().apply {
                    put("share_from", "WhatsApp Share")
                    put("course_id", f.courseId)
                    put("course_name", it?.overViewCourseModel?.details?.name.toString())
                }).also {
                    Analytics.track("course_share_click", it, f.requireContext())
                }
                ShareHelperFactory.create().shareCourse(
                    f.isLoading,
                    it?.overViewCourseModel?.details?.name,
                    it?.overViewCourseModel?.details?.shareUrl,
                    f.requireContext()
                )
            }
        }

        /**
         * The courseId argument is passed on as startCheckout's purchaseStatus; the one caller,
         * showTrialPurchaseSheet, passes its showAmount, which showOverview fills with showSignUp.
         */
        fun onAddressClick(
            f: CourseOverviewFragment,
            courseId: Int,
            v: View?,
        ) {
            // Physical delivery asks for an address before checkout
            if (f.overviewModel?.overViewCourseModel?.physicalShipment?.isPhysicalDeliveryEnabled.isYes()) {
                val intent =
                    (if (f.addressId.isInvalid()) Intent(f.requireContext(), AddAddressActivity::class.java)
                    else Intent(f.requireContext(), EditDeleteAddressActivity::class.java)).apply {

                        f.overviewModel?.overViewCourseModel?.states?.let { states ->
                            putExtra(
                                "STATE_ADDRESS",
                                Gson().toJson(f.overviewModel?.overViewCourseModel?.states
                                )
                            )
                        }
                        putExtra("IS_BUY_PROCESS", true)
                    }
                f.startActivityForResult(intent, 123)
            } else {
                f.bottomSheetDialog?.dismiss()
                // withSummary true asks the listener for the checkout summary with the current
                // coupon state before the course section opens.
                f.startCheckout(courseId, true, false)
            }
        }

        /**
         * The sheet is shown and forced to the expanded state; a peek height of 0 leaves no
         * collapsed strip on screen.
         */
        fun onOpenBottomSheet(
            f: CourseOverviewFragment,
            v: View?,
        ) {
            f.resellerCouponSheet?.show()
            f.bottomSheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            f.bottomSheetBehavior?.peekHeight = 0
        }

        fun onDismissSheetClick(
            f: CourseOverviewFragment,
            v: View?,
        ) {
            f.bottomSheetDialog?.dismiss()
        }

        /**
         * Stores id and name under the keys that setUp and the live-card handlers read back; the
         * packages flag is not put into the bundle.
         */
        fun newInstance(courseId: Int, packages: Boolean, courseName: String? = null): CourseOverviewFragment {
            val bundle = Bundle()
            bundle.putInt("PARAM_COURSE_ID", courseId)
            bundle.putString("PARAM_COURSE_NAME", courseName)
            val fragment = CourseOverviewFragment()
            fragment.arguments = bundle
            return fragment
        }

        private const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        private const val PARAM_COURSE_NAME = "PARAM_COURSE_NAME"
    }

    /**
     * Inflated in onCreateView and used by nearly every method, so it must be set before setUp or
     * any presenter callback runs.
     */
    private lateinit var binding: CouponSheetBinding
    /**
     * Assigned when the upcoming list sheet is built. onUpcomingToggled uses it unchecked, which
     * works because the switch that calls it exists only inside that sheet.
     */
    private lateinit var upcomingProgressBar: ProgressBar
    private var overviewStates: GetOverviewModel.States? = null
    /**
     * Content waiting for storage permission; a grant for request 72 passes it to the content
     * adapter's download.
     */
    private var contentModel: ContentBaseModel? = null

    /**
     * The event logs share_from as default share and the link falls back to an empty string when
     * the overview has no share URL.
     */
    private fun shareCourse(
        model: GetOverviewModel.OverViewModel?,
        view: View
    ) {
        val map = HashMap<String, Any>()
        map["share_from"] = "Default Share"
        map["course_id"] = courseId
        map["course_name"] = model?.overViewCourseModel?.details?.name.toString()
        Analytics.track("course_share_click", map, requireContext())
        val shareUrl = model?.overViewCourseModel?.details?.shareUrl.orEmpty()
        ShareHelperFactory.create().shareLink(requireContext(), shareUrl, null)
    }

    /**
     * position carries showSignUp, so a guest tapping read more goes to login and the text does
     * not expand.
     */
    private fun toggleDescription(
        position: Int,
        view: View
    ) {
        if (isYes(position)) {
            openLoginRegistration()
            return
        }
        // The label is chosen from the expanded state read before toggle() runs: the state it leaves.
        binding.tvDescription.run {
            if (isExpanded()) {
                binding.tvReadMore.text = getString(R.string.read_more)
            } else {
                binding.tvReadMore.text = getString(R.string.read_less)
            }
            toggle()
        }
    }

    /**
     * The spinner stays up until onUpcomingLiveLoaded hides it; the switch state is sent to the
     * presenter as the filter for the list.
     */
    private fun onUpcomingToggled(
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        upcomingProgressBar.visibility = View.VISIBLE
        presenter.toggleUpcoming(true, courseId, isChecked)
    }

    /**
     * Guests, for whom showSignUp is YES, stay on this screen; others go to the content tab
     * through the listener.
     */
    private fun onContentNavigate(position: Int, view: View) {
        if (!isYes(position)) {
            listener?.navigateToContent()
        }
    }

    private fun onDismissFirstDialog(view: View) {
        bottomSheetDialog?.dismiss()
    }

    /**
     * Guests get a guest analytics event, wrapped so a tracking error is only logged, and are sent
     * to login; others log the content click with the course properties and open the content tab.
     */
    private fun onAllContentClick(
        position: Int,
        properties: HashMap<String, Any>,
        view: View
    ) {
        if (isYes(position)) {
            try {
                val map = HashMap<String, Any>()
                map["screen_name"] = "course"
                Analytics.track("guest_check_content_click", map, requireContext())
            } catch (e: Exception) {
                Logger.logError(e)
            }
            openLoginRegistration()
        } else {
            Analytics.track(
                "course_all_course_content_click",
                properties, requireContext()
            )
            listener?.navigateToContent()
        }
    }

    /**
     * The sampling hint joins the disclaimers only when sampling is enabled; the restriction texts
     * come first, with an empty list when the model has none.
     */
    private fun onRestrictionInfoClick(
        canSample: Boolean,
        sampleData: GetOverviewModel.SamplingData?,
        model: GetOverviewModel.VideoRestrictionModel?,
        view: View
    ) {
        if (!canSample) return
        val disclaimerList = ArrayList<String>()
        sampleData?.takeIf { isYes(it.isEnabled) }?.hintText?.let {
            disclaimerList.add(it)
        }
        showRecipientList(model?.restrictionTexts.orEmpty(), disclaimerList)
    }

    /**
     * Opens the card's cta deeplink; a card without one makes the header tap a no-op.
     */
    private fun onLiveCardClick(card: BatchDetailsModel.LiveCard, view: View) {
        card.cta.deeplink?.let { DeeplinkNavigator.navigate(requireContext(), it, null) }
    }

    /**
     * The views rule is listed before the duration rule, and a missing one is skipped, so the
     * sheet can hold zero, one or two sections.
     */
    private fun onDisclaimerClick(
        showDisclaimer: Boolean,
        model: GetOverviewModel.VideoDisclaimerModel?,
        view: View
    ) {
        if (showDisclaimer.not()) return
        val disclaimerInfo = ArrayList<GetOverviewModel.OverviewRestrictionInfoModel>()
        model?.restrictionViewsModel?.let {
            disclaimerInfo.add(it)
        }
        model?.restrictionDurationModel?.let {
            disclaimerInfo.add(it)
        }
        showRestrictionInfo(disclaimerInfo)
    }

    private fun onLiveCardCtaClick(card: BatchDetailsModel.LiveCard, view: View) {
        card.cta?.deeplink?.let { DeeplinkNavigator.navigate(requireContext(), it, null) }
    }

    /**
     * The creator's phone number may be null; the dial is left to Logger.callNumber.
     */
    private fun onCallCreatorClick(
        model: GetOverviewModel.OverViewModel,
        view: View
    ) {
        Logger.callNumber(
            requireContext(),
            model.overViewCourseModel?.createdBy?.phoneNumber
        )
    }

    /**
     * canEditPermissions equal to 1 opens the screen in selection mode 1 with the edit title,
     * anything else in mode 0 with the view title. The activity starts it, so result 12323 goes to
     * the activity rather than this fragment.
     */
    private fun onEditPermissionsClick(
        model: GetOverviewModel.OverViewModel,
        view: View
    ) {
        if (model.overViewCourseModel?.metadata?.canEditPermissions == 1) {
            model.overViewCourseModel?.details?.name?.run {
                CourseResellPermissionsActivity.createIntent(
                    requireContext(), courseId,
                    name = this,
                    title = getString(R.string.edit_permissions),
                    sharedPermissions = model.overViewCourseModel?.createdBy?.sharedPermissions!!,
                    permissionsSelectionMode = 1
                )?.let { activity?.startActivityForResult(it, 12323) }
            }
        } else {
            model.overViewCourseModel?.details?.name?.run {
                CourseResellPermissionsActivity.createIntent(
                    requireContext(), courseId,
                    name = this,
                    title = getString(R.string.view_permissions),
                    sharedPermissions = model.overViewCourseModel?.createdBy?.sharedPermissions!!,
                    permissionsSelectionMode = 0
                )?.let { activity?.startActivityForResult(it, 12323) }
            }
        }
    }

    private fun onValidityClick(view: View) {
        // studentCouponSheet is shown right after the request is issued, not when it
        // completes.
        presenter.applyValidity(
            true, courseId,
            multipleValiditySelected = isYes(overviewModel?.overViewCourseModel?.multipleValiditySelected),
            position = -1,
            bundleId = overviewModel?.overViewCourseModel?.metadata?.bundleData?.bundleId
        )
        studentCouponSheet?.show()
    }

    private fun onInfoClick(
        model: GetOverviewModel.OverViewModel,
        view: View
    ) {
        model.overViewCourseModel?.details?.name
        bottomSheetDialog?.show()
    }

    /**
     * showPricingBreakup only builds its sheet; this tap shows it, as long as no other builder has
     * replaced bottomSheetDialog since.
     */
    private fun onPriceInfoClick(view: View) {
        bottomSheetDialog?.show()
    }

    /**
     * The validity and coupon sheet for students is closed; the request already sent by
     * onValidityClick is not cancelled.
     */
    private fun onDismissValidityDialog(view: View) {
        studentCouponSheet?.dismiss()
    }

    /**
     * Shows the sheet built by showResalePricing, under the same condition that bottomSheetDialog
     * still holds it.
     */
    private fun onValidityInfoClick(view: View) {
        bottomSheetDialog?.show()
    }

    private fun onEmiInfoClick(view: View) {
        bottomSheetDialog?.show()
    }

    /**
     * Closes the available-coupons sheet, which is kept in bottomSheet, not in bottomSheetDialog.
     */
    private fun onDismissInfoDialog(view: View) {
        bottomSheet?.dismiss()
    }

    /**
     * An empty receipt URL only shows a not-generated toast inside downloadReceipt.
     */
    private fun onReceiptClick(
        model: GetOverviewModel.OverViewModel,
        view: View
    ) {
        downloadReceipt(model.overViewCourseModel?.paymentSummary?.receiptUrl)
    }

    /**
     * Only the button of the paid installment summary has a deeplink here; if it is missing the
     * tap does nothing.
     */
    private fun onPaidInstallmentClick(
        model: GetOverviewModel.OverViewModel,
        view: View
    ) {
        model.overViewCourseModel?.installments?.run {
            paidInstallmentSummary?.buttonModel?.deeplink?.let {
                DeeplinkNavigator.navigate(requireContext(), it, null)
            }
        }
    }

    /**
     * Guests go to login. Others need both storage and camera permission before the chat opens;
     * otherwise request code 1 asks for both, and a grant re-clicks llChat so this runs again.
     */
    private fun onChatClick(
        position: Int,
        model: UserBaseModel?,
        view: View
    ) {
        if (isYes(position)) {
            openLoginRegistration()
        } else {
            if (hasPermission("android.permission.WRITE_EXTERNAL_STORAGE") &&
                hasPermission("android.permission.CAMERA")
            ) {
                val participant = DbParticipant()
                participant.name = model?.name
                // The user id is copied only when a chat user exists; name and image URL are
                // copied as they are, null included.
                model?.let { participant.userId = it.id }
                participant.imageUrl = model?.imageUrl
                startActivity(
                    Intent(requireContext(), ChatWindowActivity::class.java)
                        .putExtra("Participant_Parcel", participant)
                        .putExtra(
                            "CONVERSATION_SOURCE",
                            3
                        )
                        .putExtra("CONVERSATION_SOURCE_ID", courseId)
                )
            } else {
                val requests = presenter.getPermissionRequests(
                    "android.permission.CAMERA",
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                )
                requestPermissions(
                    1,
                    *requests
                )
            }
        }
    }

    /**
     * isAutoOpen is the isMaxLimit flag from showOverview, true when the course has more than
     * three free items, so the view-content link appears only when the list shown was cut to
     * three.
     */
    private fun onToggleFreeContent(
        isAutoOpen: Boolean,
        properties: HashMap<String, Any>,
        view: View
    ) {
        if (binding.cvFreeContentContainer.visibility == View.VISIBLE) {
            // The arrow rotates back to 0 degrees when the list closes and to 180 when it opens,
            // always starting from its current rotation so a tap during an animation does not
            // jump.
            animateView(binding.ivFreeContentDropDown, binding.ivFreeContentDropDown.rotation, 0f)
            binding.cvFreeContentContainer.visibility = View.GONE
            if (isAutoOpen) {
                binding.tvViewContent.visibility = View.GONE
            }
        } else {
            animateView(
                binding.ivFreeContentDropDown,
                binding.ivFreeContentDropDown.rotation,
                180f
            )
            binding.cvFreeContentContainer.visibility = View.VISIBLE
            if (isAutoOpen) {
                binding.tvViewContent.visibility = View.VISIBLE
                // The listener is attached each time the list opens, replacing the previous one,
                // so the event uses the analytics map of this render.
                binding.tvViewContent.setOnClickListener {
                    Analytics.track(
                        "course_free_content_view",
                        properties, requireContext()
                    )
                    openContentActivity()
                }
            }
        }
    }

    private fun onDismissBottomSheet(view: View) {
        bottomSheetDialog?.dismiss()
    }

    private fun onFreeContentViewClick(
        properties: HashMap<String, Any>,
        view: View
    ) {
        Analytics.track("course_free_content_view", properties, requireContext())
        openContentActivity()
    }

    /**
     * Used by the set-selling-price button; the listener handles the refresh.
     */
    private fun onRefreshClick(view: View) {
        listener?.onRefresh()
    }

    private fun onDismissShareDialog(view: View) {
        bottomSheetDialog?.dismiss()
    }
    /**
     * 1 when the last coupon label had both text and redeem id, else 0; sent with couponLabelText
     * to the checkout summary and the coupon-state callback.
     */
    private var couponStatus: Int = 0

    /**
     * Becomes true on the first onCouponsLoaded that carries data and is not reset, so later
     * events report coupons were seen even after removal.
     */
    private var hasCouponData: Boolean = false

    /**
     * Only a course whose metadata allows publishing calls the listener; otherwise a toast says
     * only the owner can publish.
     */
    private fun onPublishClick(
        overViewModel: GetOverviewModel.OverViewModel?,
        fragment: CourseOverviewFragment, view: View
    ) {
        if (overViewModel?.overViewCourseModel?.metadata?.canPublishCourse == 1) {
            fragment.listener?.publishCourse()
        } else {
            fragment.showToast(fragment.getString(R.string.only_owner_can_publish_this_course))
        }

    }

    /**
     * The import event is logged before the terms check, so it is sent even when the toast blocks
     * enrolment. The resale branch of showOverview pre-checks the box when a terms URL exists.
     */
    private fun onEnrollClick(fragment: CourseOverviewFragment, view: View) {
        fragment.trackCourseEvent("content_market_course_imported")
        if (fragment.binding.cbTermsConditions.isChecked) {
            fragment.getPresenter().enroll(fragment.courseId)
        } else {
            fragment.showToast(fragment.getString(R.string.agree_terms_conditions))
        }
    }

    private fun dismissBottomSheet(fragment: CourseOverviewFragment, view: View) {
        fragment.bottomSheetDialog?.dismiss()
    }

    /**
     * Missing values fall back to id -1 and an empty name; has_coupon and has_viewed are false
     * when metadata is missing.
     */
    private fun onRecommendClick(
        fragment: CourseOverviewFragment, overViewModel: GetOverviewModel.OverViewModel?,
        view: View
    ) {
        val map = HashMap<String, Any>()
        map["course_id"] = fragment.courseId
        overViewModel?.overViewCourseModel?.details?.name?.let {
            map["course_name"] = it
        }
        fragment.getPurchaseStatus()?.let {
            map["course_status"] = it
        }
        map["has_coupon"] = overViewModel?.overViewCourseModel?.metadata?.hasCoupon.isYes()
        map["has_viewed"] = overViewModel?.overViewCourseModel?.metadata?.hasViewed.isYes()

        Analytics.track(
            "course_recommend_click",
            map, fragment.requireContext()
        )

        fragment.startActivity(
            RecommendCourseActivity.newIntent(
                fragment.requireContext(),
                overViewModel?.overViewCourseModel?.metadata?.id ?: -1,
                overViewModel?.overViewCourseModel?.details?.name ?: "",
                overViewModel?.overViewCourseModel?.metadata?.recommendTitle,
                overViewModel?.overViewCourseModel?.metadata?.recommendMessage
            )
        )
    }

    /**
     * With share objects enabled the links go to the listener, and nothing happens if they are
     * missing; otherwise the course is shared by name, which uses courseShareUrl.
     */
    private fun onShareWithStudentsClick(
        overViewModel: GetOverviewModel.OverViewModel?,
        fragment: CourseOverviewFragment, view: View
    ) {
        if (overViewModel?.overViewCourseModel?.metadata?.toShowShareObjects.isYes()) {
            overViewModel?.overViewCourseModel?.socialLinks?.let {
                fragment.listener?.showShareLinks(it) // To show links to share if required
            }
        } else {
            val courseName = overViewModel?.overViewCourseModel?.details?.name
            fragment.shareCourse(courseName.toString())
        }
    }

    private fun dismissDialog(fragment: CourseOverviewFragment, view: View) {
        fragment.resellerCouponSheet?.dismiss()
    }

    /**
     * The new state is 1 minus the current isLiked, so 1 becomes 0 and 0 becomes 1. The
     * liked_course event runs for any logged-in user after either branch, with hasCouponData
     * attached.
     */
    private fun onLikeClick(
        itemImpression: Int, fragment: CourseOverviewFragment,
        metaData: GetOverviewModel.MetaData, overViewModel: GetOverviewModel.OverViewModel,
        view: View
    ) {
        if (itemImpression.isYes()) {
            fragment.openLoginRegistration()
        } else {
            val map = HashMap<String, Any>()
            map["course_id"] = metaData.id
            map["course_Name"] = overViewModel.overViewCourseModel?.details?.name.toString()
            map["status"] = (1 - metaData.isLiked).toString()
            fragment.getPurchaseStatus()?.let {
                map["course_status"] = it
            }
            Analytics.track("course_like_click", map, fragment.requireContext())
            fragment.getPresenter().likeCourse(fragment.courseId, 1 - metaData.isLiked)
        }
        if (fragment.getPresenter().isLoggedIn()) fragment.listener?.logEvent(
            "liked_course",
            fragment.hasCouponData
        )
    }

    private fun onLikeUpdate(f: (Any?) -> Unit, like: Any?) {
        f(like)
    }

    /**
     * Same address choice as onAddressClick, but without dismissing a sheet and with withSummary
     * false, so the checkout summary is not requested.
     */
    private fun onBuyNowClick(
        overViewModel: GetOverviewModel.OverViewModel,
        fragment: CourseOverviewFragment, purchaseStatus: Int, view: View
    ) {

        if (overViewModel.overViewCourseModel?.physicalShipment?.isPhysicalDeliveryEnabled.isYes()) {
            val intent = Intent(
                fragment.requireContext(),
                if (fragment.addressId.isInvalid()) AddAddressActivity::class.java
                else EditDeleteAddressActivity::class.java
            )
            if (overViewModel.overViewCourseModel?.states != null) {
                intent.putExtra(
                    "STATE_ADDRESS", Gson().toJson(
                        overViewModel.overViewCourseModel?.states
                    )
                )
            }
            // IS_BUY_PROCESS tells the address screen it is part of buying; its RESULT_OK under
            // request 123 continues into startCheckout.
            intent.putExtra("IS_BUY_PROCESS", true)
            fragment.startActivityForResult(intent, 123)
        } else {
            fragment.startCheckout(purchaseStatus, false, false)
        }
    }

    private fun onBuyUpdate(f: (Any?) -> Unit, addressName: Any?) {
        f(addressName)
    }

    private fun observeContentState(
        fragment: CourseOverviewFragment,
        resource: UiState<Pair<Boolean, ContentBaseModel>>
    ) {
        fragment.handleContentState(resource)
    }

    /**
     * Unlike the buy-now path this skips the address step and opens the course section with
     * isAddToCart true.
     */
    private fun onCheckoutClick(fragment: CourseOverviewFragment, purchaseStatus: Int, view: View) {
        fragment.startCheckout(purchaseStatus = purchaseStatus, withSummary = false, isAddToCart = true)

    }

    /**
     * Nothing happens without metadata. When metadata enables physical delivery the add-address
     * screen opens with request 122, which reloads on return rather than starting checkout;
     * otherwise guests go to login and others get the listener's default action.
     */
    private fun onPhysicalDeliveryClick(fragment: CourseOverviewFragment, it: View?) {
        fragment.overviewModel?.overViewCourseModel?.metadata ?: return
        if (fragment.overviewModel?.overViewCourseModel?.metadata?.isPhysicalDeliveryEnabled.isYes()) {
            val intent = Intent(fragment.requireContext(), AddAddressActivity::class.java)
            fragment.overviewModel?.overViewCourseModel?.states?.let {
                intent.putExtra("STATE_ADDRESS", Gson().toJson(it))
            }
            fragment.startActivityForResult(intent, 122)
        } else {
            if (fragment.overviewModel?.overViewCourseModel?.metadata?.showSignUp.isYes()) {
                fragment.openLoginRegistration()
            } else {
                fragment.listener?.openDefaultAction()
            }

        }
    }

    /**
     * purchaseStatus carries showSignUp. A valid address is handed to the listener first and the
     * checkout event is logged; YES then sends the guest to login, otherwise the course section
     * opens. trackCheckout runs in both cases.
     */
    private fun startCheckout(purchaseStatus: Int, withSummary: Boolean, isAddToCart: Boolean) {
        if (addressId.isNotInvalid()) listener?.setAddressId(addressId)
        listener?.logEvent("fb_mobile_initiated_checkout", hasCouponData)
        if (purchaseStatus.isYes()) {
            try {
                val hashMap = hashMapOf<String, Any>()
                hashMap["screen_name"] = "course"
                Analytics.track(
                    "guest_course_buy_now_click",
                    hashMap,
                    requireContext()
                )
            } catch (ex: java.lang.Exception) {
                Logger.logError(ex)
            }
            openLoginRegistration()
        } else {
            // The summary is requested only on the trial sheet path, with the coupon status and
            // label saved by onCouponsLoaded.
            if (withSummary) listener?.openCheckoutSummary(couponStatus, couponLabelText)
            listener?.openCourseSection(
                "course_overview",
                isAddToCart
            )
        }
        getPresenter().trackCheckout(courseId)
    }

    /**
     * Both code and redeem id are needed to redeem; a coupon missing either is ignored.
     */
    override fun applyCoupon(couponsModel: CouponsModel) {
        val couponCode = couponsModel.coupon?.code
        val redeemId = couponsModel.coupon?.redeemId
        if (couponCode != null && redeemId != null) {
            getPresenter().redeemCoupon(couponCode, redeemId)
        }

    }

    /**
     * A deleted class changes the course, so the current sheet is closed, the deletion is tracked
     * and the overview is fetched again.
     */
    override fun onLiveClassDeleted() {
        bottomSheetDialog?.dismiss()
        trackCourseEvent(
            "live_class_deleted"
        )
        loadCourseData()
    }

    /**
     * Builds a list where each model adds a heading row followed by its texts numbered from 1. For
     * two models with two and one texts the rows are H, T1, T2, H, T1; an empty list gives an
     * empty sheet. Nothing happens without an activity.
     */
    fun showRestrictionInfo(restrictionInfo: List<GetOverviewModel.OverviewRestrictionInfoModel>) {
        val activity = activity ?: return
        bottomSheetDialog = BottomSheetDialog(activity)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_recipient_list, null)

        // This sheet layout also serves showRecipientList, which hides these two views, so they
        // are made visible for the restriction variant.
        view.findViewById<TextView>(R.id.tv_video_restriction_title).visibility = View.VISIBLE
        view.findViewById<View>(R.id.divider_video_restriction).visibility = View.VISIBLE

        //Init recycler adapter
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_recipients)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.itemAnimator = DefaultItemAnimator()

        //Generate list
        val dataList: MutableList<Any> = ArrayList<Any>()
        if (restrictionInfo.isNotEmpty()) {
            restrictionInfo.forEach { content ->
                dataList.add(HeadingItem(content.subHeading, false))
                content.textList?.forEachIndexed { textIndex, text ->
                    dataList.add(TextItem(text, textIndex + 1))
                }
            }
        }

        val adapter = RestrictionAdapter(dataList)
        recyclerView.adapter = adapter

        //Init bottomsheet stuff
        view.findViewById<TextView>(R.id.tv_done).setOnClickListener { dismissBottomSheet(this,it) }
        bottomSheetDialog?.setContentView(view)
        bottomSheetDialog?.show()
    }

    /**
     * The popup is focusable, so a tap outside closes it. The four options follow the class's
     * upcomingDotMenu flags; when that menu is null they keep their layout visibility.
     */
    override fun onDotMenuClick(
        anchor: View,
        liveClass: UpcomingLiveModel,
        position: Int,
    ) {
        val layoutInflater = LayoutInflater.from(context)
        val popupView = layoutInflater.inflate(R.layout.popup_menu_layout, null)
        val popupWindow =
            PopupWindow(popupView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true)
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.WHITE))
        // The popup is shifted up and left by 150 pixels from the anchor.
        popupWindow.showAsDropDown(anchor, -150, -150)

        val editOption = popupView.findViewById<TextView>(R.id.menu_option_1)
        val duplicateOption = popupView.findViewById<TextView>(R.id.menu_option_2)
        val deleteOption = popupView.findViewById<TextView>(R.id.menu_option_3)
        val shareOption = popupView.findViewById<TextView>(R.id.menu_option_4)

        liveClass.upcomingDotMenu?.let {
            editOption.visibility = it.canEdit.isYes().toVisibleOrGone()
            duplicateOption.visibility = it.canDuplicate.isYes().toVisibleOrGone()
            deleteOption.visibility = it.canDelete.isYes().toVisibleOrGone()
            // canShare is nullable, so a null flag hides the share option the same way as NO.
            shareOption.visibility = it.canShare?.isYes().toVisibleOrGone()
        }

        editOption.text = getString(R.string.edit)
        editOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_course, 0, 0, 0)
        duplicateOption.text = getString(R.string.duplicate_text)
        duplicateOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_duplicate, 0, 0, 0)

        deleteOption.text = getString(R.string.delete)
        deleteOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_delete_new, 0, 0, 0)

        shareOption.text = getString(R.string.share)
        shareOption.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_share_gray, 0, 0, 0)

        editOption.setOnClickListener { onPopupEditClicked(popupWindow, liveClass, position) }
        duplicateOption.setOnClickListener { onPopupDuplicateClicked(popupWindow, liveClass) }
        deleteOption.setOnClickListener { onPopupDeleteClicked(popupWindow, liveClass) }
        // The popup is dismissed before sharing starts so it does not remain over the share
        // chooser.
        shareOption.setOnClickListener { popupWindow.dismiss(); onSheetShareOptionClicked(liveClass) }
        trackEvent(
            "live_class_more_options_click",
            courseId,
            overviewModel?.overViewCourseModel?.details?.name
        )
    }

    /**
     * Does nothing until setupViews has injected the presenter. The first call marks the fetch as
     * initial and then clears the flag; refreshContent then redraws the current free content list
     * before the new data arrives.
     */
    override fun loadCourseData() {
        if (::presenter.isInitialized) {
            getPresenter().fetchOverview(courseId, isFirstLoad, selectedId)
            listener?.setLoadingState(isFirstLoad)
            isFirstLoad = false
            refreshContent(true)
        }
    }

    /**
     * Reset to -1 by each showOverview and set to the last promoted validity found;
     * onValiditySelected overwrites it, and showCouponSheets fetches coupons for it when multiple
     * validities are selected.
     */
    var promotedValidityId: Int = -1

    /**
     * Opens the editor through buildIntent with request 104, so a saved edit reloads the course;
     * the shared sheet is dismissed afterwards inside a try so a dismiss failure only prints a
     * stack trace.
     */
    override fun onEditItem(upcomingLiveModel: UpcomingLiveModel, position: Int) {
        startActivityForResult(
            AgoraLiveClassesActivity.buildIntent(
                requireContext(),
                Constants.ScopeLevel.MULTIPLE_COURSE.value.toString(),
                upcomingLiveModel.id.toString(),
                upcomingLiveModel.liveCard?.isAgora,
                null,
                false,
                false
            ).putExtra("PARAM_ENTITY_ID", courseId), 104
        )
        try {
            if (bottomSheetDialog != null && bottomSheetDialog?.isShowing == true) {
                bottomSheetDialog?.dismiss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun showLoading() {
        binding.swipeRefreshLayout.isRefreshing = true
    }

    /**
     * Only SUCCESS acts on the payload, opening the test in the second pair member; the first
     * member is not read. ERROR just stops the spinner, and other states do nothing.
     */
    fun handleContentState(state: UiState<Pair<Boolean, ContentBaseModel>>) {
        when (state.status) {
            LoadingState.LOADING -> {
                showLoading()
            }

            LoadingState.SUCCESS -> {
                state.data?.second?.let {
                    openTest(it)
                }
            }

            LoadingState.ERROR -> {
                stopRefreshing()
            }

            else -> {

            }
        }
    }

    /**
     * The analytics event is always sent; the purchase status goes under the key courseStatus when
     * it is known.
     */
    fun shareCourse(name: String) {
        val extraParams = HashMap<String, Any>()
        extraParams["course_id"] = courseId
        extraParams["course_name"] = name.toString()
        getPurchaseStatus()?.let {
            extraParams["courseStatus"] = it
        }
        Analytics.track(
            "course_share_click",
            extraParams,
            requireContext(),
        )
        // Sharing, like copying below, only happens when courseShareUrl is non-empty. The analytics
        // event is still sent when it is empty.
        if (!TextUtils.isEmpty(courseShareUrl)) {
            ShareHelperFactory.create().shareCourse(
                isLoading,
                name,
                courseShareUrl,
                requireContext(),
            )
        }
    }

    /**
     * The new validity's prices are requested first and then the id is remembered, so later coupon
     * fetches from showCouponSheets' scroll listener use the chosen validity.
     */
    override fun onValiditySelected(validityId: Int) {
        presenter.updateValidity(
            true,
            courseId,
            overviewModel?.overViewCourseModel?.multipleValiditySelected.isYes(),
            validityId,
            overviewModel?.overViewCourseModel?.metadata?.bundleData?.bundleId
        )
        promotedValidityId = validityId
    }

    /**
     * With no share URL from the last overview the tap does nothing and no toast appears.
     */
    fun copyLinkToClipboard() {
        if (!TextUtils.isEmpty(courseShareUrl)) {
            Logger.copyText(requireContext(), courseShareUrl)
            showToast(getString(R.string.copied_to_clipboard))
        }
    }

    /**
     * Opens the content screen on the root folder, with folder id -1, flagged as free content; the
     * course name comes from the title view and the amount from the listener.
     */
    fun openContentActivity() {
        val intent = Intent(requireContext(), ContentActivity::class.java)
        intent.putExtra(PARAM_COURSE_NAME, binding.tvCourseName.text)
        intent.putExtra(PARAM_COURSE_ID, courseId)
        intent.putExtra("PARAM_FOLDER_ID", -1)
        intent.putExtra("PARAM_IS_FREE_CONTENT", 1)
        intent.putExtra("PARAM_AMOUNT", listener?.getPrice())
        startActivity(intent)
    }

    /**
     * The dialog here is local and not stored in bottomSheetDialog, so only its own buttons close
     * it. With showRechargeButton equal to 1 both buttons appear with recharge texts; otherwise
     * only an OK button shows, which just closes the sheet via onRechargeClicked.
     */
    fun showBuyBottomSheet(liveCard: BatchDetailsModel.LiveCard) {
        val bottomSheetDialog = BottomSheetDialog(requireContext())
        val sheetView = layoutInflater.inflate(
            R.layout.layout_bottom_sheet_video_course_buy,
            null
        )
        val buyBtn = sheetView.findViewById<Button>(R.id.btn_purchase)
        val goBack = sheetView.findViewById<TextView>(R.id.btn_go_back)
        val titleTv = sheetView.findViewById<TextView>(R.id.title_tv)
        val descriptionTv =
            sheetView.findViewById<TextView>(R.id.description_tv)
        titleTv.text = getString(R.string.live_classes)
        descriptionTv.text = liveCard.eligibilityText
        if (liveCard.showRechargeButton == 1) {
            buyBtn.text = getString(R.string.recharge_now)
            goBack.text = getString(R.string.do_it_later)
            goBack.visibility = View.VISIBLE
            buyBtn.visibility = View.VISIBLE
        } else {
            buyBtn.text = getString(R.string.ok)
            goBack.visibility = View.GONE
            buyBtn.visibility = View.VISIBLE
        }
        goBack.setOnClickListener {
            onRechargeSheetCloseClicked(bottomSheetDialog)
        }
        buyBtn.setOnClickListener {
            onRechargeClicked(liveCard, bottomSheetDialog)
        }
        bottomSheetDialog.setContentView(sheetView)
        bottomSheetDialog.show()
    }

    /**
     * Categories are joined with ", " between them and no trailing separator, so A, B and C give
     * "A, B, C" and an empty or missing list gives "". Any error while building or sending is
     * logged and swallowed.
     */
    fun trackCourseEvent(eventName: String) {
        try {
            val map = java.util.HashMap<String, Any>()
            overviewModel?.overViewCourseModel?.details?.name?.let {
                map["course_name"] = it
            }
            if (courseId != -1) {
                map["course_id"] = courseId
            }
            map["screen_name"] = "store"

            var categoryName = ""

            overviewModel?.overViewCourseModel?.categories?.let { categories ->
                categories.forEachIndexed { index, element ->
                    categoryName += if (index != categories.size - 1) {
                        "${element.name}, "
                    } else {
                        element.name
                    }
                }
            }
            map["category_name"] = categoryName

            Analytics.track(eventName, map, requireContext())
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    /**
     * The application's securedDownloads and downloadMode are set before branching, so they apply
     * to whatever the download path does next. A running download only asks for cancel
     * confirmation; the dialog's listener receives the content, id and renderers factory.
     */
    override fun onDownloadClick(contentBaseModel: ContentBaseModel, isDownloading: Boolean) {
        val renderersFactory =
            (activity?.application as ClassplusApplication).renderersFactory(true)
        (classplusApplication as ClassplusApplication).securedDownloads =
            contentBaseModel.securedDownloads ?: -1
        (classplusApplication as ClassplusApplication).downloadMode = 2
        val id = contentBaseModel.id
        if (isDownloading) {
            val confirmationDialog = ConfirmationDialog.newInstance(
                getString(R.string.no),
                getString(R.string.yes),
                getString(R.string.are_you_sure_wanna_cancel_offline_download),
                null
            )
            confirmationDialog.setListener(
                DownloadCancelListener(
                    confirmationDialog,
                    this,
                    id,
                    contentBaseModel,
                    renderersFactory,
                    isDownloading
                )
            )
            confirmationDialog.show(childFragmentManager, "DD")
        } else {
            // The start path depends on two facts: whether offlineManager already has the URL, and
            // the presenter's status for the id. Not downloaded with status -1 marks, queues and
            // starts; downloaded with -1 queues only; not downloaded with 3 restarts; status 0
            // queues and starts. Any other combination does nothing.
            if (offlineManager != null && offlineManager?.isDownloaded(Uri.parse(contentBaseModel.url)) == false
                && presenter.getDownloadStatus(id.toString()) == -1
            ) {
                presenter.markDownloading(id.toString())
                presenter.queueDownload(
                    contentBaseModel,
                    courseId
                )
                offlineManager?.startDownload(
                    childFragmentManager,
                    contentBaseModel.name,
                    Uri.parse(contentBaseModel.url),
                    ".m3u8",
                    renderersFactory,
                    false,
                    contentBaseModel.host,
                    id.toString(),
                    contentBaseModel.courseId,
                    contentBaseModel.type
                )
            } else if (offlineManager != null && offlineManager?.isDownloaded(Uri.parse(contentBaseModel.url)) == true
                && presenter.getDownloadStatus(id.toString()) == -1
            ) {
                // The file is already there, so the item is given status 3 and queued without a
                // new download.
                contentBaseModel.status = 3
                presenter.queueDownload(
                    contentBaseModel,
                    courseId
                )
            } else if (offlineManager != null && offlineManager?.isDownloaded(Uri.parse(contentBaseModel.url)) == false
                && presenter.getDownloadStatus(id.toString()) == 3
            ) {
                presenter.markDownloading(id.toString())
                presenter.queueDownload(
                    contentBaseModel,
                    courseId
                )
                offlineManager?.startDownload(
                    childFragmentManager,
                    contentBaseModel.name,
                    Uri.parse(contentBaseModel.url),
                    ".m3u8",
                    renderersFactory,
                    false,
                    contentBaseModel.host,
                    id.toString(),
                    contentBaseModel.courseId,
                    contentBaseModel.type
                )
            } else if (presenter.getDownloadStatus(id.toString()) == 0) {
                presenter.queueDownload(
                    contentBaseModel,
                    courseId
                )
                offlineManager?.startDownload(
                    childFragmentManager,
                    contentBaseModel.name,
                    Uri.parse(contentBaseModel.url),
                    ".m3u8",
                    renderersFactory,
                    false,
                    contentBaseModel.host,
                    id.toString(),
                    contentBaseModel.courseId,
                    contentBaseModel.type
                )
            }
        }
    }

    /**
     * For owners, only a course they do not own yields a status, imported or non-imported by
     * isReselling; their own course gives null. For others, isPurchased YES gives purchased, and
     * anything else, missing metadata included, gives new.
     */
    fun getPurchaseStatus(): String? {
        val metadata = overviewModel?.overViewCourseModel?.metadata
        var courseStatus: String? = null
        if (presenter.isOwner()) {
            if (metadata != null && metadata.isOwn == 0) {
                courseStatus =
                    if (metadata.isReselling == Constants.YesNoInvalid.YES.value) {
                        getString(R.string.imported)
                    } else {
                        getString(R.string.non_imported)
                    }
            }
        } else {
            courseStatus = if ((metadata?.isPurchased ?: 0) == Constants.YesNoInvalid.YES.value) {
                getString(R.string.purchased_caps)
            } else {
                getString(R.string.new_caps)
            }
        }
        return courseStatus
    }

    /**
     * Tests of the checked TestCategory, or any refresh call, first pass TestAccessHelper when the
     * presenter says purchase is required, and its callback decides; otherwise the test opens.
     * Other tests follow the attempt counts below.
     */
    fun startContent(contentBaseModel: ContentBaseModel, isForRefresh: Boolean) {
        if (contentBaseModel.typeOfTest == Constants.TestCategory.TESTBOOK.value || isForRefresh) {
            if (presenter.isPurchaseRequired()) {
                TestAccessHelper.checkAccess(
                    courseData = presenter.getCourseData(),
                    courseId = courseId,
                    contentData = contentBaseModel,
                    callback = TestAttemptCallback(this)
                )
                return
            }
            openTest(contentBaseModel)
        } else {
            // totalAttempts of -1 opens the test until marks exist and then shows stats instead.
            if (contentBaseModel.totalAttempts == -1) {
                if (contentBaseModel.scoredMarks == null) openTest(contentBaseModel) else openTestStats(
                    contentBaseModel
                )
                return
            }
            // Remaining fewer than total means at least one attempt was used: with total 3 and
            // remaining 1, owners can still open the test while others see stats; with remaining
            // 3, everyone opens the test.
            if (contentBaseModel.numberOfAttemptsRemaining < contentBaseModel.totalAttempts) {
                if (presenter.isOwner()) {
                    openTest(contentBaseModel)
                } else {
                    openTestStats(contentBaseModel)
                }
            } else {
                openTest(contentBaseModel)
            }
        }
    }

    override fun updateLikeStatus(liked: Int) {
        // The reload is requested before the local flag is set, so the button below shows the new
        // state right away.
        reloadData()
        overviewModel?.overViewCourseModel?.metadata?.liked = liked
        overviewModel?.overViewCourseModel?.metadata?.let {
            // 1 shows the unlike text with the gray outline; any other value shows the like text
            // with the green outline.
            if (it.isLiked == 1) {
                binding.tvLike.text = getString(R.string.unlike_course)
                binding.tvLike.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorSecondaryText
                    )
                )
                binding.llLike.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r5)
            } else {
                binding.tvLike.text = getString(R.string.like_course)
                binding.tvLike.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.green_wp
                    )
                )
                binding.llLike.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_green_r5)
            }
        }
    }

    /**
     * The dialog cannot be cancelled by back or outside taps, so it closes only through its done
     * button, handled by CouponAppliedListener.
     */
    fun showCouponAppliedDialog(couponCode: String) {
        val dialog = MessageDialog(
            requireContext(),
            1,
            R.drawable.ic_blue_circle_tick,
            getString(R.string.coupon_code_applied),
            String.format(
                getString(R.string.coupon_successfully_applied),
                couponCode
            ),
            getString(R.string.done_caps),
            CouponAppliedListener(),
            false,
            ""
        )
        dialog.setCancelable(false)
        if (!dialog.isShowing) dialog.show()
    }

    /**
     * The dialog cannot be cancelled by back or outside taps. The positive button closes both
     * possible sheets before the request, and a model without id sends -1; the negative button
     * only closes the dialog.
     */
    fun confirmDeleteLiveClass(upcomingLiveModel: UpcomingLiveModel) {
        val dialog = MessageDialog(
            requireContext(),
            1,
            R.drawable.ic_delete_dialog,
            getString(R.string.delete_confirmation),
            getString(R.string.delete_live_class_dialog_confirmation),
            getString(R.string.delete).uppercase(Locale.ROOT),
            object : MessageDialog.ButtonListener {

                override fun onPositive(buttonIndex: Int) {
                    liveOptionsBottomSheet?.cancel()
                    bottomSheetDialog?.cancel()
                    presenter.deleteLiveClass(upcomingLiveModel.id ?: -1)
                }

                override fun onNegative(buttonIndex: Int) {
                }
            },
            false,
            ""
        )
        dialog.setCancelable(false)
        if (!dialog.isShowing) dialog.show()
    }

    /**
     * Created in setUp; showOverview fills its validities, and onCouponsResult and showCoupons
     * push prices into it, so those calls must come after setUp.
     */
    lateinit var multipleValidityListAdapter: MultipleValidityAdapter

    /**
     * course_id is the passed value but course_name comes from overviewModel, "" when not loaded;
     * label is not read. Failures are logged as warnings.
     */
    fun trackEvent(eventName: String, courseId: Int, label: String?) {
        try {
            val data = HashMap<String, Any>()
            data["course_id"] = courseId
            data["course_name"] = overviewModel?.overViewCourseModel?.details?.name ?: ""
            Analytics.track(eventName,  data, requireActivity())
        } catch (e:Exception) {
            Logger.warn(e)
        }
    }

    /**
     * Opens the login or registration screen with paramOne level_0; every guest path in this file
     * ends here.
     */
    fun openLoginRegistration() {
        val deeplink = DeeplinkModel()
        deeplink.screen = "UTIL_LOGIN_REGISTRATION"
        deeplink.paramOne = "level_0"
        DeeplinkNavigator.navigate(requireContext(), deeplink, null)
    }

    /**
     * An empty URL shows a not-generated toast. With storage permission the receipt service gets
     * the URL in a nested bundle; without it, request 69 asks, and a grant re-clicks the receipt
     * row so this runs again.
     */
    fun downloadReceipt(url: String?) {
        if (TextUtils.isEmpty(url)) {
            showToast(R.string.receipt_not_generated_yet)
        } else if (hasPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            val bundle = Bundle()
            bundle.putString("param_download_url", url)
            requireContext().startService(Intent(requireContext(), DownloadPaymentReceiptService::class.java).putExtra("param_bundle", bundle))
            showToast(R.string.receipt_being_downloaded_check_notification)
        } else requestPermissions(69, *presenter.getPermissionRequests(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
    }

    /**
     * Animates rotation from start to end over 250 ms; rotateView writes each frame, and a new
     * call starts a separate animator without stopping the running one.
     */
    fun animateView(view: View, start: Float, end: Float) {
        val rotationAnimator = ValueAnimator.ofFloat(start, end)
        rotationAnimator.duration = 250
        rotationAnimator.addUpdateListener { animation -> rotateView(view, animation) }
        rotationAnimator.start()
    }

    /**
     * The event is tracked only when the presenter enables tracking. Native tests open the
     * instructions screen with request 69, others the web screen with request 70.
     */
    fun openTest(model: ContentBaseModel) {
        if (presenter.isTrackingEnabled()) {
            val data = HashMap<String, Any>()

            data["course_id"] = model.courseId
            model.courseName?.let { data["course_name"] = it }
            model.name?.let { data["test_name"] = it }
            data["screen_name"] = "overview_tab"

            Analytics.track("attempt_test_click", data, requireContext())
        }

        if (model.isTestNative == Constants.YesNoInvalid.YES.value) {
            startActivityForResult(
                Intent(context, InstructionsActivity::class.java)
                    .putExtra("PARAM_TEST_ID", model.testId)
                    .putExtra("PARAM_CMS_ACT", model.cmsAccessToken), 69
            )
        } else {
            // The solution URL replaces the test URL only for the checked TestCategory, when
            // remaining attempts equal the NO value and a solution URL exists.
            val testUrl = if (model.typeOfTest == Constants.TestCategory.TESTBOOK.value &&
                    model.numberOfAttemptsRemaining == Constants.YesNoInvalid.NO.value &&
                    isNotEmpty(model.solutionUrl)
            ) model.solutionUrl
            else model.testUrl

            startActivityForResult(
                Intent(context, CMSWebviewActivity::class.java)
                    .putExtra("PARAM_CMS_URL", testUrl), 70
            )
        }
    }

    fun openLiveClass(upcomingApiLiveModel: UpcomingLiveModel){
        startActivityForResult(AgoraLiveClassesActivity.createIntent(
            requireContext(),
            Constants.ScopeLevel.MULTIPLE_COURSE.value.toString(),
            upcomingApiLiveModel.id.toString(),
            upcomingApiLiveModel.liveCard?.isAgora,
            null,
            true,
            false
        ).putExtra("PARAM_ENTITY_ID", courseId), 104)
    }

    /**
     * Everything inside runs only when the response has data; the view-count tracking at the end
     * runs for any response, null included.
     */
    override fun onCouponsLoaded(newData: CourseCouponsModel?) {
        newData?.data?.let {

            hasCouponData = true

            val couponLabel = it.label
            val couponsList = it.couponsList

            // The label row shows only when the label has text; the redeem id and text are stored
            // for checkout before the NO-coupon defaults below may replace them.
            binding.couponLabelLayout.visibility = toVisibleOrGone(couponLabel?.text != null)
            if (couponLabel != null) {
                couponLabelText = couponLabel.text
                couponRedeemId = couponLabel.redeemId
            } else {
                couponLabelText = null
                couponRedeemId = null
            }
            binding.tvCouponLabel.text = couponLabel?.text
            // Without link text the action reads as the apply string, and onCouponActionClick
            // later compares this same text to pick remove or open.
            val linkText = couponLabel?.linkText ?: getString(R.string.apply_caps)
            ImageLoader.setTextColor(binding.tvCouponAction, couponLabel?.linkTextColor, "#009AE0")

            couponLabel?.secondaryText?.let {couponSecondaryText ->
                binding.tvSecondaryText.visibility = View.VISIBLE
                binding.tvHyperLink.visibility = View.VISIBLE
                binding.tvSecondaryText.text = couponSecondaryText
                ImageLoader.setTextColor(binding.tvSecondaryText, couponLabel.secondaryTextColor, "#009AE0")
                binding.tvHyperLink.text = couponLabel.hyperLink
                ImageLoader.setTextColor(binding.tvHyperLink, couponLabel.hyperLinkColor, "#009AE0")
            } ?: run {
                binding.tvSecondaryText.visibility = View.GONE
                binding.tvHyperLink.visibility = View.GONE
            }
            binding.tvCouponAction.text = linkText
            binding.tvSubmitButton.text = couponLabel?.submitButton?.text
            // Only the first coupon's price details are shown. For rows Price, Discount, Total the
            // adapter gets Price and Discount while Total fills the total label and value.
            couponsList?.getOrNull(0)?.priceDetails?.let {
                binding.priceDetailsLayout.visibility = View.VISIBLE
                binding.defaultPriceLayout.visibility = View.GONE
                // All entries but the last are listed; the last one is the total
                val newList = arrayListOf<CouponPriceDetail>().apply {
                    repeat(it.size - 1) { index ->
                        add(it[index])
                    }
                }

                val totalAmount = it[it.size - 1]
                binding.tvTotalLabel.text = totalAmount.label
                binding.tvTotalValue.text = totalAmount.value

                priceDetailAdapter?.updateList(newList)
            }

            binding.tvCouponAction.setOnClickListener { view ->
                onCouponActionClick(linkText, this, couponLabel, view)
            }

            // A course bought in installments reports the installment purchase amount and text
            // instead of the coupon label's submit button; otherwise the submit button's value, 0
            // when null, becomes the price.
            if (isYes(overviewModel?.overViewCourseModel?.installments?.purchasedViaInstallment) && overviewModel?.overViewCourseModel?.installments?.installmentPaymentData !=null) {
                overviewModel?.overViewCourseModel?.installments?.installmentPaymentData?.purchaseAmount?.let { purchaseAmount ->
                    listener?.onPriceUpdated(purchaseAmount.toLong())
                }
                binding.tvSubmitButton.text = overviewModel?.overViewCourseModel?.installments?.installmentPaymentData?.purchaseText
            } else {
                couponLabel?.submitButton?.let { submitButton ->
                    listener?.onPriceUpdated(submitButton.value ?: 0L)
                    binding.tvSubmitButton.text = submitButton.text
                }
            }

            // A label with both text and redeem id gives status 1. Otherwise status is 0 and both
            // values become "", so the listener gets empty strings rather than nulls.
            if (couponRedeemId != null && couponLabelText != null) {
                couponStatus = 1
            } else {
                couponStatus = 0
                couponRedeemId = ""
                couponLabelText = ""
            }
            listener?.onRedeemIdUpdated(couponRedeemId)
            listener?.onCouponStateUpdated(couponStatus, couponLabelText)

        }

        // Each call adds one to the stored view count for this course. The repeat event fires from
        // the third view on, for example at counts 3, 4 and so on, not only once.
        if (presenter.isTrackingEnabled()) {
            listener?.onUserStateEvent("viewed_one_course",  hasCouponData)
            dataManager.setCourseViewCount(this.courseId, dataManager.getCourseViewCount(this.courseId) + 1)
            if (dataManager.getCourseViewCount(this.courseId) >= 3) {
                listener?.onUserStateEvent("viewed_course_repeatedly",  hasCouponData)
            }
        }
    }

    /**
     * Loading is cleared first so pagination can resume. The result is used only while the view is
     * attached; an applied coupon refreshes the label, list and validity prices, while otherwise
     * the list is updated in place.
     */
    override fun onCouponsResult(isCouponApplied: Boolean, result: CourseCouponsModel?, validity: Int) {
        this.presenter.setLoading(false)
        if (result != null && this.presenter.isViewAttached()) {
            if (isCouponApplied) {
                result.data?.label?.let {
                    if (it.text == null) {
                        binding.couponLabelLayout.visibility = View.GONE
                    } else {
                        ImageLoader.loadImage(binding.ivCouponIcon, it.image, R.drawable.ic_promo_code_tag)
                        binding.tvCouponLabel.text = it.text
                        binding.tvCouponAction.text = it.linkText
                        ImageLoader.setTextColor(binding.tvCouponAction, it.linkTextColor, "#da4d26")
                    }
                }
                result.data?.couponsList?.let { couponsList ->
                    when {
                        couponsList.size > 0 -> {
                            // A single entry without a coupon hides the coupon strip; with
                            // several, the list scrolls to the start and the first coupon is
                            // selected.
                            if (couponsList.size == 1) {
                                if ((couponsList[0].coupon != null) && couponAdapter != null) {
                                    couponAdapter?.setCoupons(couponsList)
                                } else {
                                    binding.rvCoupons.visibility = View.GONE
                                }
                            } else {
                                couponAdapter?.setCoupons(couponsList)
                                if (isGreaterThan(couponsList.size, 0)) {
                                    binding.rvCoupons.scrollToPosition(0)
                                    couponAdapter?.selectCoupon(0)
                                }
                            }

                            // Prices of the first coupon are keyed by the validity id passed in,
                            // so the validity adapter shows them on that validity's row.
                            couponsList[0].priceDetails?.let { priceDetails ->
                                val multipleValidity = HashMap<Int, ArrayList<CouponPriceDetail>>()
                                multipleValidity[validity] = priceDetails
                                multipleValidityListAdapter.updateValidityPrices(multipleValidity)
                            }

                        }
                        else -> return
                    }
                }
            } else {
                couponAdapter?.updateCoupons(result.data?.couponsList)
            }
        }
    }

    /**
     * The order matters: courseId is read first because the coupon sheet, subscriptions and
     * adapters below use it, and the validity adapter must exist before any presenter callback
     * pushes prices into it.
     */
    override fun setUp(view: View) {
        courseId = requireArguments().getInt("PARAM_COURSE_ID")

        setUpCouponSheet()
        eventSubject = PublishSubject.create()
        val compositeDisposable = CompositeDisposable()
        disposables = compositeDisposable
        // Work is subscribed on the io scheduler and delivered on the main thread, so adapter
        // notifications happen on the UI thread. A deleted download reloads the whole course, and
        // an error there is only logged.
        compositeDisposable.add((classplusApplication as ClassplusApplication).getSocketEvents().toObservable().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ event ->
                if (event is DownloadSocketEvent) {
                    if (event.id != null)
                        contentAdapter?.notifyDataSetChanged()
                } else if (event is DownloadUpdateSocketEvent) {
                    if (event.isDeleted) {
                        try {
                            loadCourseData()
                        } catch (e: Exception) {
                            Logger.warn(e)
                        }
                    } else
                        contentAdapter?.notifyDataSetChanged()
                }
            }) {
                it.printStackTrace()
            })

        // Every bus item goes to onRecordingEventReceived, which ignores anything but recording
        // events; errors only print a stack trace.
        disposables?.add((classplusApplication as ClassplusApplication).getRxBus().toObservable().subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ onRecordingEventReceived(it) }) {
                it.printStackTrace()
            })
        listener?.onViewSetUp()
        setupCourseList()
        binding.tabStrip.layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.HORIZONTAL, false)
        binding.tvView.setOnClickListener { onFacultiesClicked() }
        coownerAdapter = CoownerAdapter(this)
        binding.tabStrip?.adapter = coownerAdapter
        multipleValidityListAdapter =
            MultipleValidityAdapter(requireContext(), ArrayList(), HashMap(), this)
        binding.multipleValidityList.layoutManager =
            LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        binding.multipleValidityList.adapter = multipleValidityListAdapter
        // Ties the upcoming live tabs to the pager; the pager adapter is set after this, with autoRefresh
        // on so tabs follow adapter changes.
        binding.layoutUpcomingLive.tabLayout?.setupWithViewPager(binding.layoutUpcomingLive.viewPager, true)

        // The live adapter gets the logged-in user type, the countdown flag and the fragment's
        // lifecycleScope.
        upcomingLiveAdapter = UpcomingLiveAdapter(
            requireContext(),
            this,
            presenter.dataManager.loggedInUserType,
            presenter.dataManager.getShowCountDownTimer().isYes(),
            lifecycleScope
        )
        binding.layoutUpcomingLive.viewPager?.adapter = upcomingLiveAdapter
        binding.layoutUpcomingLive.ctaHeader.setOnClickListener { onViewAllLiveClicked() }
        // A pull refresh fetches the overview again; showLoading keeps the spinner up until
        // stopRefreshing.
        binding.swipeRefreshLayout.setOnRefreshListener { reloadData() }
        binding.layoutShipmentAddress.tvChangeAddress.setOnClickListener { onEditAddressClicked() }
        binding.cardShippedFees.setOnClickListener { onPhysicalDeliveryClick(this, it) }
    }

    /**
     * A null side is skipped: both give "S - E", only a start gives "S", and only an end gives " -
     * E" with the separator in front.
     */
    fun formatDateRange(startEpoch: Long?, endEpoch: Long?, pattern: String?): String {
        var result = ""
        startEpoch?.let {
            result += DateUtils2.formatEpoch(it, pattern)
        }

        endEpoch?.let {
            result += " - " + DateUtils2.formatEpoch(it, pattern)
        }
        return result
    }

    /**
     * Like formatDateRange but each side shows date and time through the comma-separated resource;
     * a missing side is left out the same way.
     */
    fun formatDateTimeRange(startEpoch: Long?, endEpoch: Long?): String {
        var result = ""
        startEpoch?.let {
            result += String.format(
                getString(R.string.comma_separated_full_date_time),
                DateUtils2.formatEpoch(it, DateUtils2.STANDARD_DATE_FORMAT),
                DateUtils2.formatEpoch(it, DateUtils2.FORMAT_TIME)
            )
        }

        endEpoch?.let {
            result += " - " + String.format(
                getString(R.string.comma_separated_full_date_time),
                DateUtils2.formatEpoch(it, DateUtils2.STANDARD_DATE_FORMAT),
                DateUtils2.formatEpoch(it, DateUtils2.FORMAT_TIME)
            )
        }
        return result
    }

    /**
     * Joins the parts, the suffix after a space; any null part is skipped, so all null gives "".
     */
    fun buildSubtitle(baseText: String?, timestamp: Long?, suffix: String?): String {
        // Base text and formatted time are joined with no separator between them, so a base text
        // needs its own trailing space.
        var result: String = ""
        baseText?.let {
            result += it
        }

        timestamp?.let {
            result += String.format(
                getString(R.string.comma_separated_full_date_time),
                DateUtils2.formatEpoch(it, DateUtils2.STANDARD_DATE_FORMAT),
                DateUtils2.formatEpoch(it, DateUtils2.FORMAT_TIME)
            )
        }
        suffix?.let {
            result += " $it"
        }
        return result
    }

    /**
     * A null card hides the section; showOverview then falls back to bindCardSection. A cta with
     * empty text keeps its layout visibility but still gets its click listener.
     */
    fun bindLiveSection(liveSection: BatchDetailsModel.LiveCard?) {
        if (liveSection == null) {
            binding.liveSection.layoutLive.visibility = View.GONE
            return
        }

        binding.liveSection.layoutLive.visibility = View.VISIBLE

        val thumbnail: ImageView =
            binding.liveSection.layoutLive.findViewById(R.id.iv_thumbnail_live)
        val title: TextView = binding.liveSection.layoutLive.findViewById(R.id.tv_text_live)
        val cta1: TextView = binding.liveSection.layoutLive.findViewById(R.id.tv_go_live)
        val cta2: TextView = binding.liveSection.layoutLive.findViewById(R.id.tv_schedule_live)

        title.text = liveSection.text

        if (!TextUtils.isEmpty(liveSection.imageUrl)) {
            thumbnail.visibility = View.VISIBLE
            ImageLoader.loadImage(
                thumbnail,
                liveSection.imageUrl,
                ContextCompat.getDrawable(requireContext(), R.drawable.ic_go_live)
            )
        } else {
            thumbnail.visibility = View.GONE
        }

        liveSection.cta1?.let {
            if (!TextUtils.isEmpty(it.text)) {
                cta1.visibility = View.VISIBLE
                cta1.text = it.text
            }

            cta1.setOnClickListener { view ->
                onLiveCardPrimaryClicked(liveSection)
            }

        } ?: run { cta1.visibility = View.GONE }

        liveSection.cta2?.let {
            if (!TextUtils.isEmpty(it.text)) {
                cta2.visibility = View.VISIBLE
                cta2.text = it.text
            }

            cta2.setOnClickListener { view ->
                onLiveCardSecondaryClicked(liveSection)
            }

        } ?: run { cta2.visibility = View.GONE }
    }

    /**
     * A null card hides the card layout; otherwise each sub-view is shown or hidden from the
     * card's own fields.
     */
    fun bindCardSection(cardSection: BatchDetailsModel.LiveCard?) {
        if (cardSection == null) {
            binding.cardSection.layoutCard.visibility = View.GONE
            return
        }
        val root = binding.cardSection.layoutCard
        root.visibility = View.VISIBLE

        val thumbnail: ImageView = root.findViewById(R.id.iv_thumbnail)
        val title: TextView = root.findViewById(R.id.tv_live_text)
        val cta: TextView = root.findViewById(R.id.tv_go_live)
        val emblemLabel: TextView = root.findViewById(R.id.tv_bottom_text)
        val emblemIcon: ImageView = root.findViewById(R.id.iv_bottom_text)
        val emblem1: TextView = root.findViewById(R.id.tv_center)
        val emblem2: TextView = root.findViewById(R.id.tv_label)
        val emblem2Layout : LinearLayout= root.findViewById(R.id.llLabel)
        val menuLayout: LinearLayout = root.findViewById(R.id.ll_right_action)
        val menuIcon: ImageView = root.findViewById(R.id.iv_dots)

        if (!TextUtils.isEmpty(cardSection.imageUrl)) {
            thumbnail.visibility = View.VISIBLE
            ImageLoader.loadImage(thumbnail, cardSection.imageUrl, ContextCompat.getDrawable(requireContext(), R.drawable.ic_go_live))
        } else {
            thumbnail.visibility = View.GONE
        }

        // Any of text1, scheduledTime or text2 makes the title use them; the presenter decides
        // between the full subtitle and text1 alone. Otherwise plain text is used, and an empty
        // text hides the title.
        if (cardSection.text1 != null || cardSection.scheduledTime != null || cardSection.text2 != null) {
            title.visibility = View.VISIBLE
            if (presenter.shouldShowScheduledTime())
                title.text = buildSubtitle(cardSection.text1, cardSection.scheduledTime, cardSection.text2)
            else
                title.text = cardSection.text1 ?: ""
        } else {
            if (!TextUtils.isEmpty(cardSection.text)) {
                title.visibility = View.VISIBLE
                title.text = cardSection.text

            }else
                title.visibility = View.GONE
        }

        if (cardSection.canEdit == Constants.YesNoInvalid.YES.value) {
            menuIcon.visibility = View.VISIBLE
        } else {
            menuIcon.visibility = View.GONE
        }

        if (!TextUtils.isEmpty(cardSection.text2)) {
            emblem1.visibility = View.VISIBLE
            emblem1.text = cardSection.text2
        } else {
            emblem1.visibility = View.GONE
        }

        cardSection.cta?.let {
            if (!TextUtils.isEmpty(it.text)) {
                cta.visibility = View.VISIBLE
                cta.text = it.text
                // A scheduled deeplink without a start time gets "0" so the parse below does not
                // fail.
                if (it.deeplink != null && it.deeplink?.screen == "AGORA_SCHEDULED") {
                    if (TextUtils.isEmpty(it.deeplink?.paramOne)) {
                        it.deeplink?.paramOne = "0"
                    }
                    try {
                        // paramOne holds the scheduled start time; refresh the button once it is reached
                        val currentTime = Calendar.getInstance().timeInMillis
                        // A time already passed is clamped to 1 ms. With paramOne 60 seconds ahead
                        // the join button refreshes after 60 seconds; with "0" it refreshes almost
                        // at once. A parse error is logged and nothing is scheduled.
                        var duration = it.deeplink!!.paramOne!!.toLong() - currentTime
                        if(duration < 0){
                            duration = 1L
                        }
                        Handler().postDelayed({ updateJoinButton(cta, title, this) }, duration)
                    } catch (e: Exception) {
                        Logger.warn(e)
                    }
                }
            }
            // The cta and the card body have separate handlers: the cta logs go-live and may mark
            // an existing session, while the body only routes by eligibility.
            cta.setOnClickListener { onLiveCardClick(this, cardSection, it) }
        } ?: run {
            cta.visibility = View.GONE
        }
        root.setOnClickListener { onLiveCardAction(cardSection, this, it) }
        cardSection.emblem?.let { emblem ->
            emblemLabel.visibility = View.VISIBLE
            // Both epochs give a time-only range, one epoch gives a date-and-time string, and
            // neither falls back to the emblem text or hides the label.
            when {
                emblem.startDateEpoch != null && emblem.endDateEpoch != null -> {
                    emblemLabel.text = formatDateRange(
                        startEpoch = emblem.startDateEpoch,
                        endEpoch = emblem.endDateEpoch,
                        DateUtils2.FORMAT_TIME
                    )
                }

                emblem.startDateEpoch != null || emblem.endDateEpoch != null -> {
                    emblemLabel.text = formatDateTimeRange(startEpoch = emblem.startDateEpoch, endEpoch = emblem.endDateEpoch)
                }

                else -> {
                    if (!TextUtils.isEmpty(emblem.text)) {
                        emblemLabel.text = emblem.text
                    }else
                        emblemLabel.visibility = View.GONE
                }
            }

            if (!TextUtils.isEmpty(emblem.iconUrl)) {
                emblemIcon.visibility = View.VISIBLE
                ImageLoader.loadImage(emblemIcon, emblem.iconUrl, R.drawable.ic_clock_time_colorsecondarytext)
            } else {
                emblemIcon.visibility = View.GONE
            }
        } ?: run {
            emblemLabel.visibility = View.GONE
            emblemIcon.visibility = View.GONE
        }

        // The second emblem needs text; its text color defaults to white. A bgColor that fails to
        // parse is logged and leaves the background untinted.
        if(cardSection.emblem2 != null && !TextUtils.isEmpty(cardSection.emblem2.text)) {
            emblem2Layout.visibility = View.VISIBLE
            emblem2.text = cardSection.emblem2.text
            ImageLoader.setTextColor(emblem2, cardSection.emblem2.color, "#FFFFFF")
            try {
                val bgColor = cardSection.emblem2.bgColor
                ImageLoader.tintDrawable(emblem2Layout.background, Color.parseColor(bgColor))
            } catch (e: Exception) {
                Logger.warn(e)
            }
        }else
            emblem2Layout.visibility = View.GONE

        // The right-hand area shows when the card can be edited or has a second emblem, so the
        // emblem stays visible even without edit rights.
        if(cardSection.canEdit ==  Constants.YesNoInvalid.YES.value || cardSection.emblem2 != null){
            menuLayout.visibility = View.VISIBLE
        } else {
            menuLayout.visibility = View.GONE
        }

        if(cardSection.canEdit ==  Constants.YesNoInvalid.YES.value || cardSection.canDelete ==  Constants.YesNoInvalid.YES.value || cardSection.canStartnew ==  Constants.YesNoInvalid.YES.value){
            menuIcon.visibility = View.VISIBLE
        } else {
            menuIcon.visibility = View.GONE
        }

        menuIcon.visibility = View.GONE
    }

    private var detailsBottomSheet: BottomSheetDialog? = null
    private var optionsBottomSheet: BottomSheetDialog? = null
    private var infoBottomSheet: BottomSheetDialog? = null
    private var isInitialLoad = true
    private lateinit var noClassLayout: LinearLayout
    private var sheetLayout: LinearLayout? = null
    private var sheetTitle: TextView? = null

    /**
     * Renders the whole overview from the model; the saved state restores the purchasing label.
     * Sections are shown or hidden one by one, so a field missing from the response hides its
     * section, and several later steps override visibility set by earlier ones.
     */
    @SuppressLint("SetTextI18n")
    override fun showOverview(
        overViewModel: GetOverviewModel.OverViewModel?,
        savedSelectedState: GetOverviewModel.States
    ) {

        // A metadata isPhysicalDeliveryEnabled value of 2 hides the course content entry and its
        // divider.
        val isOverview = overViewModel?.overViewCourseModel?.metadata?.isPhysicalDeliveryEnabled == 2
        binding.llCourseContent.visibility = toVisibleOrGone(isNotTrue(isOverview))
        binding.viewCourseContentDivider.visibility = toVisibleOrGone(isNotTrue(isOverview))

        binding.llCourseOverview.visibility = View.VISIBLE
        binding.layoutNoData.llNoData.visibility = View.GONE
        // Stored before any handler is attached, so click handlers and getPurchaseStatus read this
        // model.
        overviewModel = overViewModel
        // The course click event is logged only for the first overview shown by this fragment.
        if (isInitialLoad)
            trackCourseEvent("content_market_particular_course_clicked")
        isInitialLoad = false
        binding.shimmerLayout.stopShimmer()
        binding.shimmerLayout.visibility = View.GONE
        overViewModel?.overViewCourseModel?.metadata?.also {
            listener?.showMetadata(it, overViewModel)
            binding.ivFeatured.visibility = if (it.isFeatured == YesNoInvalid.YES.value)
                View.VISIBLE
            else
                View.GONE
        }
        // This map is also handed to the installment and free content handlers, so those events
        // carry the same course properties. final_amount is totalPayableAmount divided by 100, so
        // 49900 gives 499.0.
        val analyticsData = hashMapOf<String, Any>()
        try {
            analyticsData["course_id"] = courseId
            analyticsData["course_name"] = overViewModel?.overViewCourseModel?.details?.name ?: ""
            // prices
            overViewModel?.overViewCourseModel?.priceDetails?.coursePrice?.also {
                analyticsData["course_price"] = it.toFloat()
            }
            analyticsData["final_amount"] =
                (overViewModel?.overViewCourseModel?.priceDetails?.totalPayableAmount ?: 0f).toFloat() / 100f
            overViewModel?.overViewCourseModel?.metadata?.maxDiscount?.also {
                analyticsData["max_discount"] = it
            }
            analyticsData["screen_name"] = "course"
            overViewModel?.overViewCourseModel?.metadata?.also {
                analyticsData["has_coupon"] = isYes(it.hasCoupon)
                analyticsData["has_viewed"] = isYes(it.hasViewed)
            }

            getPurchaseStatus()?.also {
                analyticsData["course_status"] = it
            }
        } catch (e: Exception) {
            Logger.logError(e)
        }

        Analytics.track("course_overview", analyticsData, requireContext())

        // -1 when metadata is missing, which does not count as YES, so a missing value takes the
        // non-guest paths.
        val showSignUp = overViewModel?.overViewCourseModel?.metadata?.showSignUp ?: -1
        // The go-live card wins; the plain live card is bound only when the go-live section ended
        // up hidden.
        bindLiveSection(overViewModel?.overViewCourseModel?.goLiveCard)
        if (binding.liveSection.layoutLive.visibility != View.VISIBLE)
            bindCardSection(overViewModel?.overViewCourseModel?.liveCard)
        showLiveCard(overViewModel?.overViewCourseModel?.zoomLiveCard)
        // isLoading holds whether the course is purchased from here on, and the adapter, share
        // calls and address link below use it.
        isLoading = overViewModel?.overViewCourseModel?.metadata?.isPurchased == YesNoInvalid.YES.value

        binding.layoutUpcomingLive.llUpcomingLive.visibility = toVisibleOrGone(
            overViewModel?.overViewCourseModel?.upcomingLiveClasses?.upcomingLiveClasses?.isNotEmpty() == true
        )

        overViewModel?.overViewCourseModel?.upcomingLiveClasses?.also {
            binding.layoutUpcomingLive.tvUpcomingTitle.text = it.text
            binding.layoutUpcomingLive.tvUpcomingSubtitle.text = it.subText
            // View all shows only with more than one class and the flag set; the list replaces the
            // adapter's items.
            it.upcomingLiveClasses?.also { classes ->
                binding.layoutUpcomingLive.tvUpcomingViewAll.visibility =
                    toVisibleOrGone(classes.size > 1 && it.isViewAllEnabled == YesNoInvalid.YES.value)
                upcomingLiveAdapter?.updateList(true, isLoading, classes)
            }
        }

        overViewModel?.overViewCourseModel?.coownerMeta?.also {
            binding.tvCoownerHeader.text = it.header
            binding.ivCoownerNew.visibility = toVisibleOrGone(it.isNew == true)
        }

        // A missing co-owner list hides both the section and its divider; an existing one clears
        // the adapter before adding owners.
        overViewModel?.overViewCourseModel?.coownerList?.also { data ->
            coownerAdapter?.clear()
            coownerAdapter?.also { adapter ->
                adapter.setOwners(requireContext(), data)
            }
        } ?: run {
            binding.llCoowners.visibility = View.GONE
            binding.viewCoownersDivider.visibility = View.GONE
        }

        val likes = overViewModel?.overViewCourseModel?.likes
        // The likes row needs an icon and a value that is neither empty nor "0".
        if (CountFormatter.isTextNotEmpty(likes?.icon)) {
            likes?.value?.also { value ->
                if (value.isNotEmpty() && value != "0") {
                    binding.ivLikes.visibility = View.VISIBLE
                    binding.tvLikes.visibility = View.VISIBLE

                    ImageLoader.loadImage(
                        binding.ivLikes,
                        likes.icon,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_like_placeholder)
                    )
                    binding.tvLikes.text = value
                } else {
                    binding.ivLikes.visibility = View.GONE
                    binding.tvLikes.visibility = View.GONE
                }
            }
        } else {
            binding.ivLikes.visibility = View.GONE
            binding.tvLikes.visibility = View.GONE
        }

        if (overViewModel?.overViewCourseModel?.label == null) {
            binding.llLabel.visibility = View.GONE
            binding.tvLabel.visibility = View.GONE
        }

        overViewModel?.overViewCourseModel?.label?.also {
            if (CountFormatter.isTextNotEmpty(it.text)) {
                binding.tvLabel.visibility = View.VISIBLE
                binding.tvLabel.text = it.text
                if (it.txtColor.isNotEmpty())
                    binding.tvLabel.setTextColor(Color.parseColor(it.txtColor))
                if (it.bgColor.isNotEmpty())
                    binding.tvLabel.setBackgroundColor(Color.parseColor(it.bgColor))
            } else {
                binding.tvLabel.visibility = View.GONE
            }
        }

        val samplingLabel = overViewModel?.overViewCourseModel?.samplingLabel
        if (samplingLabel != null && samplingLabel.text.isNotEmpty()) {
            binding.llSamplingLabel.visibility = View.VISIBLE
            binding.tvSamplingLabel.text = samplingLabel.text
            if (samplingLabel.txtColor.isNotEmpty())
                binding.tvSamplingLabel.setTextColor(Color.parseColor(samplingLabel.txtColor))
        } else {
            binding.llSamplingLabel.visibility = View.GONE
        }

        overViewModel?.overViewCourseModel?.importInfo?.also {
            if (it.text.isNotEmpty()) {
                binding.llImportInfo.visibility = View.VISIBLE
                binding.tvImportInfo.text = it.text
            } else {
                binding.llImportInfo.visibility = View.GONE
            }
        }

        // Each category name and its sub-category names are appended with a trailing space, so
        // Math with Algebra and Geometry gives "Math Algebra Geometry ".
        overViewModel?.overViewCourseModel?.categories?.also {
            val subCategories = StringBuilder()
            it.forEach { response: CategoryResponseModel.CategoryResponse ->
                subCategories.append(response.name + " ")
                response.subCat?.forEach { nameId: NameId ->
                    subCategories.append(nameId.name + " ")
                }
            }

            if (subCategories.isNotEmpty()) {
                binding.tvCategories.visibility = View.VISIBLE
                binding.tvCategories.text = subCategories
            } else {
                binding.tvCategories.visibility = View.GONE
            }
        }

        val cardData = overViewModel?.overViewCourseModel?.cardData
        if (cardData == null) {
            binding.llCourseFooter.visibility = View.GONE
        } else {
            if (cardData.size > 0) {
                val courseFooterData = ArrayList<CourseFooterModel>()
                cardData.forEach { footer ->
                    courseFooterData.add(footer)
                }
                courseAdapter?.updateItems(courseFooterData)
                binding.llCourseFooter.visibility = View.VISIBLE
            } else {
                binding.llCourseFooter.visibility = View.GONE
            }
        }

        overViewModel?.overViewCourseModel?.also {
            // The state selector shows when states exist, but the physical shipment, saved
            // address, purchase-state and international checks below can hide it again, so their
            // order decides the final result.
            binding.llSelectState.visibility = toVisibleOrGone(!it.states.isNullOrEmpty())
        }
        selectedState = savedSelectedState
        if (!TextUtils.isEmpty(savedSelectedState.name)) binding.tvSelectState.text =
            String.format(getString(R.string.purchasing_in), selectedState?.name)

        val physicalShipment = overViewModel?.overViewCourseModel?.physicalShipment
        binding.layoutPhysicalShipment.llPhysicalShipment.visibility =
            toVisibleOrGone(isYes(physicalShipment?.isPhysicalDeliveryEnabled))
        binding.layoutPhysicalShipment.ivShipmentIcon.visibility =
            toVisibleOrGone(isNotEmpty(physicalShipment?.icon))
        physicalShipment?.also {
            if (isYes(it.isPhysicalDeliveryEnabled)) {
                if (isNotEmpty(it.icon))
                    ImageLoader.loadImage(
                        binding.layoutPhysicalShipment.ivShipmentIcon,
                        it.icon,
                        ContextCompat.getDrawable(requireContext(), R.drawable.course_placeholder)
                    )
                binding.layoutPhysicalShipment.tvShipmentText.text = it.text
                binding.layoutPhysicalShipment.tvTentativeDelivery.text =
                    "${getString(R.string.tentative_delivery)} ${it.tentativeDeliveryDays}"
                // With physical delivery the selector asks for an address instead of a state.
                binding.tvSelectState.text = getString(R.string.select_address)
                binding.layoutPhysicalShipment.tvTentativeDelivery.visibility =
                    toVisibleOrGone(isNotEmpty(it.tentativeDeliveryDays))
            }

            binding.llSelectState.visibility =
                toVisibleOrGone(isYes(it.isPhysicalDeliveryEnabled) && getPresenter().isStudent())
        }

        // Cleared on every render so the address comes from the server's userShipmentAddress; only
        // students get a value here.
        addressId = null
        binding.layoutShipmentAddress.llShipmentAddress.visibility = View.GONE
        overViewModel?.overViewCourseModel?.userShipmentAddress?.also {
            if (getPresenter().isStudent()) {
                binding.layoutShipmentAddress.llShipmentAddress.visibility = View.VISIBLE
                binding.llSelectState.visibility = View.GONE
                binding.layoutShipmentAddress.tvShipmentPhone.text = it.phoneNumber
                binding.layoutShipmentAddress.tvShipmentAddress.text = it.address
                addressId = it.deliveryAddressId
                // A purchased course hides the change-address link.
                binding.layoutShipmentAddress.tvChangeAddress.visibility = toVisibleOrGone(!isLoading)
            }
        }

        // A course with a purchase state, or an organization marked international, hides the state
        // selector whatever was decided above.
        if (overViewModel?.overViewCourseModel?.installments?.stateOfPurchase != null ||
            isYes(getPresenter().getOrganizationDetails()?.isInternational)
        ) binding.llSelectState.visibility = View.GONE

        // The installment emblem is for students only; for others the row is hidden even though
        // the data exists.
        overViewModel?.overViewCourseModel?.installments?.installmentEmblem?.also { emblem ->
            binding.layoutInstallmentEmblem.llInstallment.visibility = toVisibleOrGone(getPresenter().isStudent())
            if (getPresenter().isStudent()) {
                binding.layoutInstallmentEmblem.ivInstallmentIcon.visibility = toVisibleOrGone(isNotEmpty(emblem.icon))
                if (isNotEmpty(emblem.icon))
                    ImageLoader.loadImage(
                        binding.layoutInstallmentEmblem.ivInstallmentIcon,
                        emblem.icon,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_payment_installments_icon)
                    )
                binding.layoutInstallmentEmblem.tvInstallmentHeading.text = emblem.heading
                binding.layoutInstallmentEmblem.tvInstallmentText.text = emblem.text
                binding.layoutInstallmentEmblem.ivInstallmentArrow.visibility = toVisibleOrGone(isNotEmpty(emblem.arrowIcon))
                if (isNotEmpty(emblem.arrowIcon))
                    ImageLoader.loadImage(
                        binding.layoutInstallmentEmblem.ivInstallmentArrow,
                        emblem.arrowIcon,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_chevron_right_black)
                    )
                binding.layoutInstallmentEmblem.llInstallment.setOnClickListener { view ->
                    onInstallmentEmblemClick(
                        analyticsData,
                        this,
                        emblem,
                        view
                    )
                }
            }
        } ?: run {
            binding.layoutInstallmentEmblem.llInstallment.visibility = View.GONE
        }

        overViewModel?.overViewCourseModel?.certificateDetail?.also { certificate ->
            binding.viewCertificate.visibility = View.VISIBLE
            binding.llCertificate.llCertificate.visibility = View.VISIBLE
            binding.llCertificate.ivCertificateIcon.visibility = toVisibleOrGone(isNotEmpty(certificate.icon))
            if (isNotEmpty(certificate.icon))
                ImageLoader.loadImage(
                    binding.llCertificate.ivCertificateIcon,
                    certificate.icon,
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_certificate_available)
                )
            binding.llCertificate.tvCertificateTitle.text = certificate.text
            binding.llCertificate.tvCertificateSubtitle.text = certificate.subText

            binding.llCertificate.ivCertificateNext.visibility = toVisibleOrGone(isNotEmpty(certificate.nextIcon))
            if (isNotEmpty(certificate.nextIcon))
                ImageLoader.loadImage(
                    binding.llCertificate.ivCertificateNext,
                    certificate.nextIcon,
                    ContextCompat.getDrawable(requireContext(), R.drawable.ic_chevron_right_black)
                )
            binding.llCertificate.llCertificate.setOnClickListener { view ->
                onCertificateClick(
                    certificate,
                    this,
                    view
                )
            }
        } ?: kotlin.run {
            binding.viewCertificate.hideGone()
            binding.llCertificate.llCertificate.hideGone()
        }

        // The same installment data drives two cards: this student card logs analytics on tap, and
        // the tutor card below opens the deeplink without logging.
        overViewModel?.overViewCourseModel?.installments?.installmentData?.also { data ->
            binding.viewInstallmentsDivider.visibility = toVisibleOrGone(getPresenter().isStudent())
            binding.layoutInstallments.llInstallment.visibility = toVisibleOrGone(getPresenter().isStudent())
            if (getPresenter().isStudent()) {
                binding.layoutInstallments.ivInstallmentIcon.visibility = toVisibleOrGone(isNotEmpty(data.icon))
                if (isNotEmpty(data.icon))
                    ImageLoader.loadImage(
                        binding.layoutInstallments.ivInstallmentIcon,
                        data.icon,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_payment_installments_icon)
                    )
                binding.layoutInstallments.tvInstallmentHeading.text = data.heading
                binding.layoutInstallments.tvInstallmentText.text = data.text
                binding.layoutInstallments.ivInstallmentArrow.visibility = toVisibleOrGone(isNotEmpty(data.arrowIcon))
                if (isNotEmpty(data.arrowIcon))
                    ImageLoader.loadImage(
                        binding.layoutInstallments.ivInstallmentArrow,
                        data.arrowIcon,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_chevron_right_black)
                    )
                binding.layoutInstallments.llInstallment.setOnClickListener { view ->
                    onInstallmentsClick(analyticsData, this, data, view)
                }
            }
        } ?: kotlin.run {
            binding.viewInstallmentsDivider.visibility = View.GONE
            binding.layoutInstallments.llInstallment.visibility = View.GONE
        }

        overViewModel?.overViewCourseModel?.installments?.installmentData?.also { data ->
            binding.viewTutorInstallmentsDivider.visibility = toVisibleOrGone(getPresenter().isTutor())
            binding.layoutTutorInstallments.llInstallment.visibility = toVisibleOrGone(getPresenter().isTutor())
            if (getPresenter().isTutor()) {
                binding.layoutTutorInstallments.ivInstallmentIcon.visibility = toVisibleOrGone(isNotEmpty(data.icon))
                if (isNotEmpty(data.icon))
                    ImageLoader.loadImage(
                        binding.layoutTutorInstallments.ivInstallmentIcon,
                        data.icon,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_payment_installments_icon)
                    )
                binding.layoutTutorInstallments.tvInstallmentHeading.text = data.heading
                binding.layoutTutorInstallments.tvInstallmentText.text = data.text
                binding.layoutTutorInstallments.ivInstallmentArrow.visibility = toVisibleOrGone(isNotEmpty(data.arrowIcon))
                if (isNotEmpty(data.arrowIcon))
                    ImageLoader.loadImage(
                        binding.layoutTutorInstallments.ivInstallmentArrow,
                        data.arrowIcon,
                        ContextCompat.getDrawable(requireContext(), R.drawable.ic_chevron_right_black)
                    )
                binding.layoutTutorInstallments.llInstallment.setOnClickListener { view ->
                    onInstallmentsDataClick(data, this, view)
                }
            }
        } ?: kotlin.run {
            binding.viewTutorInstallmentsDivider.visibility = View.GONE
            binding.layoutTutorInstallments.llInstallment.visibility = View.GONE
        }

        // The web badge is only ever made visible here, never hidden.
        if (overViewModel?.overViewCourseModel?.details?.isAvailableOnWeb == 1) {
            binding.tvAvailableOnWeb.visibility = View.VISIBLE
        }
        ImageLoader.loadImage(
            binding.ivCourseThumbnail,
            overViewModel?.overViewCourseModel?.details?.thumbnail,
            R.drawable.course_placeholder
        )
        // A real thumbnail removes the overlay foreground; without one the course name is written
        // over the placeholder.
        if (!TextUtils.isEmpty(overViewModel?.overViewCourseModel?.details?.thumbnail))
            binding.layoutCourseThumbnail.foreground = null
        else binding.tvThumbnailName.text = overViewModel?.overViewCourseModel?.details?.name
        binding.tvCourseName.text = overViewModel?.overViewCourseModel?.details?.name
        listener?.setCourseName(overViewModel?.overViewCourseModel?.details?.name)
        // Without a share URL both share entries are hidden and courseShareUrl keeps its earlier
        // value.
        if (TextUtils.isEmpty(overViewModel?.overViewCourseModel?.details?.shareUrl)) {
            binding.ivShare.visibility = View.GONE
            binding.llShareCourse.visibility = View.GONE
        } else {
            courseShareUrl = overViewModel?.overViewCourseModel?.details?.shareUrl
            binding.ivShare.visibility = View.VISIBLE
            binding.ivShare.setOnClickListener { onShareClick(overViewModel, this, it) }
            binding.tvShareOptions.setOnClickListener { onOpenBottomSheet(this, it) }
            binding.llShareCourse.setOnClickListener { shareCourse(overViewModel, it) }
        }

        if (TextUtils.isEmpty(overViewModel?.overViewCourseModel?.details?.shareStatus)) {
            binding.tvShareStatus.visibility = View.GONE
        } else {
            binding.tvShareStatus.visibility = View.VISIBLE
            binding.tvShareStatus.text = overViewModel?.overViewCourseModel?.details?.shareStatus
        }

        val purchasedViaInstallment = overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment
        // No expiry shows Duration with the duration value; an expiry shows Expires at with the
        // date parsed from the ISO pattern in DateUtils2.zone. A course bought in installments
        // leaves the row untouched in both cases.
        if (overViewModel?.overViewCourseModel?.details?.courseExpiresAt.isNullOrEmpty() || isYes(purchasedViaInstallment)) {
            if (!isYes(purchasedViaInstallment)) {
                binding.llDuration.visibility = View.VISIBLE
                binding.tvDurationLabel.visibility = View.VISIBLE
                binding.tvDurationValue.visibility = View.VISIBLE
                binding.tvDurationLabel.text = getString(R.string.duration)
                binding.tvDurationValue.text = overViewModel?.overViewCourseModel?.details?.duration
            }
        } else {
            if (!isYes(purchasedViaInstallment)) {
                binding.llDuration.visibility = View.VISIBLE
                binding.tvDurationLabel.visibility = View.VISIBLE
                binding.tvDurationValue.visibility = View.VISIBLE
                binding.tvDurationLabel.text = getString(R.string.expires_at)
                binding.tvDurationValue.text =
                    DateUtils2.formatDate(
                        overViewModel?.overViewCourseModel?.details?.courseExpiresAt,
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                        DateUtils2.zone
                    )
            }
        }

        binding.tvDescription.text = overViewModel?.overViewCourseModel?.details?.description
        if (TextUtils.isEmpty(overViewModel?.overViewCourseModel?.details?.description)) {
            binding.tvDescription.visibility = View.GONE
            binding.tvReadMore.visibility = View.GONE
        } else {
            binding.tvDescription.visibility = View.VISIBLE
            val trimLength = binding.tvDescription.trimLength
            // Read more appears only when the view has cut the text, that is when trimLength is
            // below originalLength.
            if (trimLength < binding.tvDescription.originalLength) {
                binding.tvReadMore.visibility = View.VISIBLE
            } else {
                binding.tvReadMore.visibility = View.GONE
            }
            if (!binding.tvDescription.isExpanded()) {
                binding.tvReadMore.text = getString(R.string.read_more)
            } else {
                binding.tvReadMore.text = getString(R.string.read_less)
            }
            // Both handlers receive showSignUp, so guests go to login instead of expanding text or
            // opening content.
            binding.tvReadMore.setOnClickListener { toggleDescription(showSignUp, it) }
        }
        binding.llCourseContent.setOnClickListener { onContentNavigate(showSignUp, it) }

        if (isYes(showSignUp)) {
            binding.tvCourseContentsTitle.text = getString(R.string.sign_up_to_see_course_contents)
            binding.tvCourseContentsSubtitle.visibility = View.GONE
        }
        binding.llViewAllContent.setOnClickListener { onAllContentClick(showSignUp, analyticsData, it) }

        val videos = overViewModel?.overViewCourseModel?.resources?.videos
        val files = overViewModel?.overViewCourseModel?.resources?.files
        val tests = overViewModel?.overViewCourseModel?.resources?.tests
        // All three zero or all three positive show every count; otherwise only the zero ones are
        // hidden. With 5 videos, 0 files and 2 tests the files row goes.
        if (videos != null && files != null && tests != null) {
            if ((videos == 0 && files == 0 && tests == 0) || (videos > 0 && files > 0 && tests > 0)) {
                binding.llVideos.visibility = View.VISIBLE
                binding.llFiles.visibility = View.VISIBLE
                binding.llTests.visibility = View.VISIBLE
            } else {
                if (videos == 0) {
                    binding.llVideos.visibility = View.GONE
                }
                if (files == 0) {
                    binding.llFiles.visibility = View.GONE
                }
                if (tests == 0) {
                    binding.llTests.visibility = View.GONE
                }
            }
        }

        // A null count picks the plural form for 1 and passes null as the format argument.
        binding.tvVideos.text = requireContext().resources.getQuantityString(
            R.plurals.x_videos_no,
            videos ?: 1,
            videos
        )
        binding.tvFiles.text = requireContext().resources.getQuantityString(
            R.plurals.x_files_no,
            files ?: 1,
            files
        )
        binding.tvTests.text = requireContext().resources.getQuantityString(
            R.plurals.x_test_no,
            tests ?: 1,
            tests
        )

        val videoRestrictionModel = overViewModel?.overViewCourseModel?.videoRestrictionModel
        val samplingData = overViewModel?.overViewCourseModel?.samplingData
        // The info icon shows when video rules are active and have texts, or when sampling is on
        // with a visible, non-empty hint; the click handler receives the same flag.
        val isEnabled = ((isYes(videoRestrictionModel?.isWebVideoAllowed) ||
                isYes(videoRestrictionModel?.isVideoRestricted)) &&
                !videoRestrictionModel?.restrictionTexts.isNullOrEmpty()) ||
                (isYes(samplingData?.isEnabled) &&
                        isYes(samplingData?.showHint) &&
                        !samplingData?.hintText.isNullOrEmpty())
        binding.ivRestrictionInfo.visibility = toVisibleOrGone(isEnabled)
        binding.ivRestrictionInfo.setOnClickListener {
            onRestrictionInfoClick(
                isEnabled,
                samplingData,
                videoRestrictionModel,
                it
            )
        }

        val videoDisclaimerModel = overViewModel?.overViewCourseModel?.videoDisclaimerModel
        // The disclaimer row is for students only, and only when the model exists.
        val isVisible = videoDisclaimerModel != null && getPresenter().isStudent()
        binding.llVideoDisclaimer.visibility = toVisibleOrGone(isVisible)
        binding.llVideoDisclaimer.setOnClickListener { onDisclaimerClick(isVisible, videoDisclaimerModel, it) }

        if (overViewModel?.overViewCourseModel?.createdBy == null) {
            binding.llCreatedBy.visibility = View.GONE
            binding.viewCreatedByDivider.visibility = View.GONE
        } else {
            binding.llCreatedBy.visibility = View.VISIBLE
            binding.viewCreatedByDivider.visibility = View.VISIBLE
            binding.tvCreatorName.text = overViewModel.overViewCourseModel?.createdBy?.name
            binding.tvCreatorInstitute.text = overViewModel.overViewCourseModel?.createdBy?.institute
            binding.tvCreatorPhone.text = overViewModel.overViewCourseModel?.createdBy?.phoneNumber
            binding.tvCreatorPhone.setOnClickListener { onCallCreatorClick(overViewModel, it) }
            val sharedPermissions = overViewModel.overViewCourseModel?.createdBy?.sharedPermissions
            // Permissions are offered only when the creator shares at least one; the label reads
            // edit or view by canEditPermissions.
            if (sharedPermissions == null || sharedPermissions.size < 1) {
                binding.tvPermissions.visibility = View.GONE
            } else {
                binding.tvPermissions.visibility = View.VISIBLE
                overViewModel.overViewCourseModel?.metadata?.also {
                    if (it.canEditPermissions == 1)
                        binding.tvPermissions.text = getString(R.string.edit_permissions)
                    else
                        binding.tvPermissions.text = getString(R.string.view_permissions)
                }
                binding.tvPermissions.setOnClickListener { onEditPermissionsClick(overViewModel, it) }
            }
        }

        // The normal price card is used when preview is off, or resale pricing or the price
        // details flag is missing; only a preview with both present shows the resale card.
        overViewModel?.overViewCourseModel?.priceDetails?.also { priceDetails ->
            if (priceDetails.isPreview == YesNoInvalid.NO.value ||
                priceDetails.resalePricing == null ||
                priceDetails.isPriceDetails == null
            ) {
                val isPreviewDisabled = priceDetails.isPreview == YesNoInvalid.NO.value
                binding.llPriceDetails.visibility = View.VISIBLE
                binding.llResalePricing.visibility = View.GONE
                val coursePrice = priceDetails.coursePrice
                val discount = priceDetails.discount
                val handlingCharges = priceDetails.handlingCharges
                binding.tvCoursePrice.text = CurrencyFormatter.create().format(coursePrice.toString())
                // A positive discount is shown with a leading minus; zero or none hides the row.
                if (discount != null && discount > 0f) {
                    binding.tvDiscount.text =
                        String.format("-%s", CurrencyFormatter.create().format(discount.toString()))
                } else {
                    binding.llDiscount.visibility = View.GONE
                }

                // handling charges row is only toggled when preview is disabled
                if (isPreviewDisabled) {
                    if (handlingCharges != null && handlingCharges > 0f) {
                        binding.llHandlingCharges.visibility = View.VISIBLE
                    } else {
                        binding.llHandlingCharges.visibility = View.GONE
                    }
                }

                binding.tvHandlingCharges.text = CurrencyFormatter.create().format(handlingCharges.toString())
                // Students see totalPayableAmount divided by 100 with two decimals, so 12345 shows
                // as 123.45. Others see totalAmount the same way, and -1 hides the total row.
                if (getPresenter().isStudent()) {
                    val amount = priceDetails.totalPayableAmount / 100f
                    binding.tvTotalAmount.text =
                        String.format("%s", CurrencyFormatter.create().formatAmount(amount.toString(), 2))
                } else {
                    val amount = priceDetails.totalAmount
                    if (amount == -1L) {
                        binding.llTotalAmount.visibility = View.GONE
                    } else {
                        binding.tvTotalAmount.text = String.format(
                            "%s",
                            CurrencyFormatter.create().formatAmount((amount / 100f).toString(), 2)
                        )
                    }
                }

                if (TextUtils.isEmpty(overViewModel?.overViewCourseModel?.details?.tncUrl)) {
                    binding.tvTermsConditions.visibility = View.GONE
                } else {
                    binding.tvTermsConditions.visibility = View.VISIBLE
                    try {
                        // Annotation spans in the string resource with the key click become links
                        // to the course terms URL. LinkMovementMethod is needed for the link to
                        // receive taps, and any failure, such as the resource not being a
                        // SpannedString, is only logged.
                        val myStringResource = getText(R.string.video_store_t_c)
                        val spanned = myStringResource as SpannedString
                        val spannableString = SpannableStringBuilder(spanned)
                        val allSpans = spanned.getSpans(0, spanned.length, Annotation::class.java)
                        allSpans?.forEach { span ->
                            if (span.key == "click") {
                                val clickableSpan = object : ClickableSpan() {
                                    override fun onClick(widget: View) {
                                        Logger.openUrl(
                                            requireContext(),
                                            overViewModel?.overViewCourseModel?.details?.tncUrl
                                        )
                                    }

                                    override fun updateDrawState(ds: TextPaint) {
                                        super.updateDrawState(ds)
                                        ds.isUnderlineText = true
                                        ds.color = ContextCompat.getColor(requireContext(), R.color.link)
                                    }
                                }
                                spannableString.setSpan(
                                    clickableSpan,
                                    spanned.getSpanStart(span),
                                    spanned.getSpanEnd(span),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        }
                        binding.tvTermsConditions.text = spannableString
                        binding.tvTermsConditions.movementMethod = LinkMovementMethod.getInstance()
                        binding.tvTermsConditions.highlightColor = Color.TRANSPARENT
                    } catch (e: Exception) {
                        Logger.logError(e)
                    }
                }

                // A price breakup takes priority over resale pricing. Each builder only prepares
                // its sheet, and the link shows it; the click handler is the same whether preview
                // is on or off.
                if (priceDetails.priceBreakup != null) {
                    binding.tvPricingBreakup.visibility = View.VISIBLE
                    binding.tvPricingBreakup.text = getString(R.string.pricing_breakup)
                    showPricingBreakup(priceDetails.priceBreakup!!)
                    if (isPreviewDisabled)
                        binding.tvPricingBreakup.setOnClickListener { onPriceInfoClick(it) }
                    else
                        binding.tvPricingBreakup.setOnClickListener { onPriceInfoClick(it) }
                } else if (priceDetails.resalePricing != null) {
                    binding.tvPricingBreakup.visibility = View.VISIBLE
                    binding.tvPricingBreakup.text = getString(R.string.resale_pricing)
                    showResalePricing(priceDetails.resalePricing!!)
                    if (isPreviewDisabled)
                        binding.tvPricingBreakup.setOnClickListener { onValidityInfoClick(it) }
                    else
                        binding.tvPricingBreakup.setOnClickListener { onValidityInfoClick(it) }
                } else {
                    binding.tvPricingBreakup.visibility = View.GONE
                }

            } else {
                binding.llResalePricing.visibility = View.VISIBLE
                binding.llPriceDetails.visibility = View.GONE

                if (overViewModel?.overViewCourseModel?.metadata?.isPriceEditable == 1) {
                    binding.tvResalePriceLabel.text = getString(R.string.min_course_price_you_can_sell)
                } else {
                    binding.tvResalePriceLabel.text = getString(R.string.course_price_for_your_students)
                }

                binding.tvResellerMinPrice.text =
                    CurrencyFormatter.create()
                        .format(priceDetails.resalePricing?.resellerMinimumPrice.toString())
                // The reseller share is shown as a percentage with a % sign after the value.
                binding.tvResellerShare.text = String.format("%s%%", priceDetails.resalePricing?.resellerShare)
                if (!TextUtils.isEmpty(priceDetails.resalePricing?.description)) {
                    binding.llResaleDescription.visibility = View.VISIBLE
                    binding.tvResaleDescription.text = priceDetails.resalePricing?.description
                } else {
                    binding.llResaleDescription.visibility = View.GONE
                }

                if (!TextUtils.isEmpty(priceDetails.tncUrl)) {
                    try {
                        val myStringResource = getText(R.string.t_c_generic_text)
                        val spanned = myStringResource as SpannedString
                        val spannableString = SpannableStringBuilder(spanned)
                        val allSpans = spanned.getSpans(0, spanned.length, Annotation::class.java)
                        allSpans?.forEach { span ->
                            if (span.key == "click") {
                                val clickableSpan = object : ClickableSpan() {
                                    override fun onClick(widget: View) {
                                        Logger.openUrl(
                                            requireContext(),
                                            overViewModel?.overViewCourseModel?.priceDetails?.tncUrl
                                        )
                                    }

                                    override fun updateDrawState(ds: TextPaint) {
                                        super.updateDrawState(ds)
                                        ds.isUnderlineText = true
                                        ds.color = ContextCompat.getColor(requireContext(), R.color.link)
                                    }
                                }
                                spannableString.setSpan(
                                    clickableSpan,
                                    spanned.getSpanStart(span),
                                    spanned.getSpanEnd(span),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        }
                        // When terms exist the box starts checked, and onEnrollClick refuses to
                        // enrol while it is unchecked.
                        binding.cbTermsConditions.isChecked = true
                        binding.cbTermsConditions.text = spannableString
                        binding.cbTermsConditions.movementMethod = LinkMovementMethod.getInstance()
                        binding.cbTermsConditions.highlightColor = Color.TRANSPARENT
                    } catch (e: Exception) {
                        Logger.logError(e)
                    }
                }

                if (priceDetails.isPriceDetails == YesNoInvalid.YES.value) {
                    binding.llResalePriceBreakup.visibility = View.VISIBLE
                    val coursePrice = priceDetails.coursePrice
                    val discount = priceDetails.discount
                    // The resale breakup needs both price and discount; a zero discount hides only
                    // the discount row.
                    if (coursePrice != null && discount != null) {
                        binding.tvResaleCoursePrice.text = CurrencyFormatter.create().format(coursePrice.toString())
                        if (discount > 0f) {
                            binding.tvResaleDiscount.text = CurrencyFormatter.create().format(discount.toString())
                        } else {
                            binding.llResaleDiscount.visibility = View.GONE
                        }
                    } else {
                        binding.llResalePriceBreakup.visibility = View.GONE
                    }
                } else {
                    binding.llResalePriceBreakup.visibility = View.GONE
                }
            }
        } ?: run {
            binding.llPriceDetails.visibility = View.GONE
            binding.llResalePricing.visibility = View.GONE
        }

        // Reset first so a promoted validity from a previous render is not kept; if several
        // validities are promoted, the last one wins and each is highlighted.
        promotedValidityId = -1
        overViewModel?.overViewCourseModel?.multipleValidity?.also {
            binding.llValidity.visibility = View.GONE
            multipleValidityListAdapter.setValidities(it)
            it.forEachIndexed { index, multipleValidityModel ->
                if (isYes(multipleValidityModel.isPromoted)) {
                    promotedValidityId = multipleValidityModel.id
                    multipleValidityListAdapter.highlightPosition(index)
                }
            }
        }

        // Without a payment summary the course is not yet paid, so a fresh price adapter is
        // created, guests get their price rows, and the coupon sheets and fetches are set up again
        // on every render.
        if (overViewModel?.overViewCourseModel?.paymentSummary == null) {
            binding.llPaymentSummary.visibility = View.GONE
            val data = ArrayList<CouponPriceDetail>()
            binding.rvCouponPriceDetails.layoutManager =
                LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            priceDetailAdapter = PriceBreakdownAdapter(data)
            binding.rvCouponPriceDetails.adapter = priceDetailAdapter
            if (isYes(showSignUp)) {
                showGuestPriceDetails()
            }
            showCouponSheets()
        } else {
            binding.llPaymentSummary.visibility = View.VISIBLE
            binding.tvPaidAmount.text = CurrencyFormatter.create()
                .format(overViewModel.overViewCourseModel?.paymentSummary?.amount)
            val receiptDate = overViewModel.overViewCourseModel?.paymentSummary?.receiptDate
            if (!TextUtils.isEmpty(receiptDate)) {
                binding.tvReceiptDate.text =
                    DateUtils2.formatDate(
                        receiptDate,
                        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                        DateUtils2.zone
                    )
            }
            binding.llViewReceipt.setOnClickListener { onReceiptClick(overViewModel, it) }
        }

        // A course bought in installments with a paid summary hides coupon and price sections and
        // shows the summary with up to three info rows.
        if (isYes(overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment) &&
            overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary != null
        ) {
            binding.llCouponDetails.visibility = View.GONE
            binding.llPriceDetails.visibility = View.GONE
            binding.llResalePricing.visibility = View.GONE
            binding.llPaymentSummary.visibility = View.VISIBLE
            binding.layoutPaidInstallments.llPaidInstallments.visibility = View.VISIBLE
            overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.info?.also { infoList ->
                if (infoList.size >= 1) {
                    binding.layoutPaidInstallments.llInfoFirst.visibility = View.VISIBLE
                    binding.layoutPaidInstallments.tvInfoFirstKey.text = infoList[0].key
                    binding.layoutPaidInstallments.tvInfoFirstValue.text = infoList[0].value?.text
                    ImageLoader.setTextColor(
                        binding.layoutPaidInstallments.tvInfoFirstValue,
                        infoList[0].value?.color,
                        "#009AE0"
                    )
                } else {
                    binding.layoutPaidInstallments.llInfoFirst.visibility = View.GONE
                }

                if (infoList.size >= 2) {
                    binding.layoutPaidInstallments.llInfoSecond.visibility = View.VISIBLE
                    binding.layoutPaidInstallments.tvInfoSecondKey.text = infoList[1].key
                    binding.layoutPaidInstallments.tvInfoSecondValue.text = infoList[1].value?.text
                    ImageLoader.setTextColor(
                        binding.layoutPaidInstallments.tvInfoSecondValue,
                        infoList[1].value?.color,
                        "#009AE0"
                    )
                } else {
                    binding.layoutPaidInstallments.llInfoSecond.visibility = View.GONE
                }

                if (infoList.size >= 3) {
                    binding.layoutPaidInstallments.llInfoThird.visibility = View.VISIBLE
                    binding.layoutPaidInstallments.tvInfoThirdKey.text = infoList[2].key
                    binding.layoutPaidInstallments.tvInfoThirdValue.text = infoList[2].value?.text
                    ImageLoader.setTextColor(
                        binding.layoutPaidInstallments.tvInfoThirdValue,
                        infoList[2].value?.color,
                        "#009AE0"
                    )
                } else {
                    binding.layoutPaidInstallments.llInfoThird.visibility = View.GONE
                }
            }

            // The pay-installment button appears only when its text is non-empty and opens the
            // summary's deeplink.
            if (isNotEmpty(overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.buttonModel?.text)) {
                binding.layoutPaidInstallments.llPayInstallment.visibility = View.VISIBLE
                binding.layoutPaidInstallments.tvPayInstallment.text =
                    overViewModel?.overViewCourseModel?.installments?.paidInstallmentSummary?.buttonModel?.text
                binding.layoutPaidInstallments.llPayInstallment.setOnClickListener {
                    onPaidInstallmentClick(overViewModel, it)
                }
            } else {
                binding.layoutPaidInstallments.llPayInstallment.visibility = View.GONE
            }
        }

        if (TextUtils.isEmpty(overViewModel?.overViewCourseModel?.alert)) {
            binding.llAlert.visibility = View.GONE
        } else {
            binding.llAlert.visibility = View.VISIBLE
            binding.tvAlert.text = overViewModel?.overViewCourseModel?.alert
        }

        overViewModel?.overViewCourseModel?.chatUser?.also { chatUser ->
            binding.llChat.visibility = View.VISIBLE
            // The chat row passes showSignUp so guests go to login instead of chat.
            binding.llChat.setOnClickListener { view2 -> onChatClick(showSignUp, chatUser, view2) }
        } ?: run {
            binding.llChat.visibility = View.GONE
        }

        overViewModel?.overViewCourseModel?.freeContent?.also { freeContent ->
            if (freeContent.size > 0) {
                val contentList = ArrayList<Any>()
                // More than three free items shows only the first three and enables the
                // view-content link; five items give three rows and isMaxLimit true.
                val isMaxLimit = (freeContent.size > 3)
                if (isMaxLimit)
                    for (index in 0 until 3) {
                        contentList.add(freeContent[index])
                    }
                else
                    contentList.addAll(freeContent)

                // A new content adapter is built on each render and given the offline manager so
                // it can show download state.
                contentAdapter = ContentAdapter(
                    contentList,
                    this,
                    overViewModel?.overViewCourseModel?.metadata?.isPurchased == YesNoInvalid.YES.value,
                    getPresenter().isTutor(),
                    overViewModel?.overViewCourseModel?.metadata?.id ?: 0
                ).also {
                    it.attachOfflineManager(offlineManager)
                }
                binding.rvFreeContent.layoutManager = LinearLayoutManager(requireContext())
                binding.rvFreeContent.adapter = contentAdapter
                binding.tvViewAllFreeContent.visibility = View.VISIBLE
                binding.tvViewAllFreeContent.setOnClickListener { view ->
                    onToggleFreeContent(isMaxLimit, analyticsData, view)
                }
            }
        }

        // Tutors get the first matching action: set selling price when reseller data is not
        // updated, publish when unpublished, add to my courses in preview, otherwise the tutor
        // action row.
        if (getPresenter().isTutor()) {
            binding.tvPayLabel.text = getString(R.string.student_pay)
            if (overViewModel?.overViewCourseModel?.metadata?.isResellerUpdated == 0) {
                binding.llBuyNow.visibility = View.VISIBLE
                binding.llTutorActions.visibility = View.GONE
                binding.tvBuyNow.text = getString(R.string.set_selling_price)
                binding.tvBuyNow.setOnClickListener { onRefreshClick(it) }
            } else if (overViewModel?.overViewCourseModel?.metadata?.isPublished == 0) {
                binding.llBuyNow.visibility = View.VISIBLE
                binding.llTutorActions.visibility = View.GONE
                binding.tvBuyNow.text = getString(R.string.publish_course)
                binding.tvBuyNow.setOnClickListener { onPublishClick(overViewModel, this, it) }
            } else if (overViewModel?.overViewCourseModel?.priceDetails?.isPreview == YesNoInvalid.YES.value) {
                binding.llBuyNow.visibility = View.VISIBLE
                binding.llTutorActions.visibility = View.GONE
                binding.tvBuyNow.text = getString(R.string.add_to_my_course)
                binding.tvBuyNow.setOnClickListener { onEnrollClick(this, it) }
            } else {
                binding.llBuyNow.visibility = View.GONE
                binding.llTutorActions.visibility = View.VISIBLE
            }
            binding.llStudentActions.visibility = View.GONE
            binding.llRecommend.setOnClickListener { onRecommendClick(this, overViewModel, it) }
        } else {
            binding.tvPayLabel.text = getString(R.string.you_pay)
            binding.llTutorActions.visibility = View.GONE
            binding.llStudentActions.visibility = View.VISIBLE
            binding.llShareWithStudents.setOnClickListener { onShareWithStudentsClick(overViewModel, this, it) }
            overViewModel?.overViewCourseModel?.metadata?.also { metadata ->
                if (metadata.isLiked != -1) {
                    if (metadata.isLiked == 1) {
                        binding.tvLike.text = getString(R.string.unlike_course)
                        binding.tvLike.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorSecondaryText))
                        binding.llLike.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r5)
                    } else {
                        binding.tvLike.text = getString(R.string.like_course)
                        binding.tvLike.setTextColor(ContextCompat.getColor(requireContext(), R.color.green_wp))
                        binding.llLike.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_green_r5)
                    }
                    binding.llLike.setOnClickListener { view ->
                        onLikeClick(showSignUp, this, metadata, overViewModel, view)
                    }
                }
            }

            // With preview off and purchasedViaInstallment not NO, buy now appears only for an
            // installment purchase with payment data; otherwise buy now appears when the payable
            // amount is above zero.
            if (!isYes(overViewModel?.overViewCourseModel?.priceDetails?.isPreview) &&
                !isNo(overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment)
            ) {
                val installmentPaymentData = overViewModel?.overViewCourseModel?.installments?.installmentPaymentData
                if (isYes(overViewModel?.overViewCourseModel?.installments?.purchasedViaInstallment) &&
                    installmentPaymentData != null
                ) {
                    binding.llBuyNow.visibility = View.VISIBLE
                    binding.tvBuyNow.text = installmentPaymentData.purchaseText
                    installmentPaymentData.purchaseAmount?.also { amount ->
                        listener?.setPurchaseAmount(amount)
                    }
                    binding.tvBuyNow.setOnClickListener { onCheckoutClick(this, showSignUp, it) }
                } else {
                    binding.llBuyNow.visibility = View.GONE
                }
            } else {
                overViewModel?.overViewCourseModel?.priceDetails?.also { priceDetails ->
                    val totalPayableAmount = priceDetails.totalPayableAmount
                    if (totalPayableAmount > 0) {
                        binding.llBuyNow.visibility = View.VISIBLE
                        listener?.setPurchaseAmount(totalPayableAmount)
                        listener?.setRecommended(
                            (overViewModel?.overViewCourseModel?.metadata?.isRecommendedCourseAvailable
                                ?: 0) == YesNoInvalid.YES.value
                        )
                        // An end-of-session card opens the trial purchase sheet immediately during
                        // rendering.
                        overViewModel?.overViewCourseModel?.endSessionCard?.also {
                            showTrialPurchaseSheet(it, showSignUp)
                        }
                        binding.tvBuyNow.setOnClickListener { view ->
                            onBuyNowClick(overViewModel, this, showSignUp, view)
                        }
                    }
                }
            }
        }
        overViewModel?.overViewCourseModel?.installments?.stateOfPurchase?.also { listener?.setPurchaseState(it) }

        // The bundles row is hidden when the list is null or empty; a present list gets a new
        // horizontal adapter.
        val bundles = overViewModel?.overViewCourseModel?.metadata?.bundleData?.bundles
        binding.layoutBundles.llBundles.visibility = toVisibleOrGone(bundles?.isNotEmpty())
        bundles?.also { bundleModel ->
            with(binding.layoutBundles.rvBundles) {
                layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
                adapter = BundleAdapter(bundleModel)
            }
        }
    }

    private var selectedContentModel: ContentBaseModel? = null
    private var bottomSheet2: BottomSheetDialog? = null
    private var contentAdapter: ContentAdapter? = null

    /**
     * The presenter's loading flag is cleared first. Guests update the label, coupon list and
     * price rows; preview mode updates the student sheet's views; anyone else gets no changes.
     */
    override fun showCouponDetails(
        isFullView: Boolean,
        couponsModel: CourseCouponsModel?,
        showPrice: Boolean
    ) {
        getPresenter().setLoading(false)
        couponsModel?.let { model ->
            if (getPresenter().isGuestUser()) {
                if (isFullView) {
                    binding.apply {
                        model.data?.label?.let {
                            if (it.text == null) {
                                layoutCouponLabel.visibility = View.GONE
                            } else {
                                ImageLoader.loadImage(ivCouponLabel, it.image, R.drawable.ic_promo_code_tag)
                                tvCouponLabel.text = it.text
                                tvCouponLink.text = it.linkText
                                ImageLoader.setTextColor(tvCouponLink, it.linkTextColor, "#da4d26")
                            }
                        }

                        model.data?.couponsList?.let {
                            if (it.size == 1) {
                                // A single entry without a coupon hides the coupon section
                                if (it[0].coupon != null && couponAdapter != null) {
                                    couponAdapter?.updateList(it)
                                } else {
                                    layoutCoupons.visibility = View.GONE
                                }
                            } else {
                                couponAdapter?.updateList(it)
                            }
                            val coupons = it[0]

                            val priceDetails = coupons.priceDetails
                            if (priceDetails != null) {
                                // showPrice true hides the price layout; otherwise the last price
                                // row becomes the total and the others go to the adapter.
                                if (showPrice) {
                                    layoutPriceDetails.visibility = View.GONE
                                } else {
                                    layoutPriceDetails.visibility = View.VISIBLE
                                    layoutNoPriceDetails.visibility = View.GONE
                                    val modifiedList = ArrayList<CouponPriceDetail>()
                                    // For rows Price, Discount, Total the loop keeps indices 0 and
                                    // 1 and the Total row fills the labels.
                                    for (index in 0 until priceDetails.size - 1) {
                                        modifiedList.add(priceDetails[index])
                                    }
                                    val finalPriceDetail = priceDetails[priceDetails.size - 1]
                                    tvTotalPriceLabel.text = finalPriceDetail.label
                                    tvTotalPriceValue.text = finalPriceDetail.value
                                    priceDetailAdapter?.setList(modifiedList)
                                }
                            }

                        }
                    }
                } else {
                    couponAdapter?.setList(model.data?.couponsList)
                }
            } else if (getPresenter().isPreviewMode()) {
                if (isFullView) {
                    couponContainer?.let {
                        // The container hides only when inVisibleCouponCount is exactly 0; a null
                        // count keeps it visible.
                        val inVisibleCouponCount = model.data?.inVisibleCouponCount
                        it.visibility = toVisibleOrGone(
                            !(inVisibleCouponCount != null && inVisibleCouponCount.toInt() == 0)
                        )
                    }
                    couponLabelView?.text = model.data?.label?.text
                    couponCodeInput?.setText(model.data?.label?.code)
                    // The cursor goes to the end of the prefilled code, or to 0 when there is no
                    // code.
                    couponCodeInput?.setSelection(model.data?.label?.code?.length?:0)
                    couponActionButton?.let { couponButton ->
                        couponButton.text = model.data?.label?.linkText
                        ImageLoader.setTextColor(
                            couponButton,
                            model.data?.label?.linkTextColor,
                            "#989898"
                        )
                        couponButton.setOnClickListener {
                            onCouponApplyClick(
                                couponButton,
                                this,
                                model,
                                it
                            )
                        }
                        // The watcher gets the code present now, so it can compare later typing
                        // with the applied code and switch the button.
                        val existingCode = model.data?.label?.code.toString()
                        couponActionButton?.let {
                            couponCodeInput?.addTextChangedListener(
                                CouponTextWatcher(
                                    existingCode,
                                    it,
                                    model,
                                    this
                                )
                            )
                        }

                    }
                    // The coupon list in studentCouponAdapter is refreshed only while the second coupon
                    // sheet exists. Otherwise the new list is not pushed anywhere.
                    if (studentCouponSheet != null) {
                        studentCouponAdapter?.updateList(model.data?.couponsList)
                    }
                } else {
                    if (studentCouponSheet != null) {
                        studentCouponAdapter?.setList(model.data?.couponsList)
                    }
                }
            }
        }
    }

    /**
     * Shows guest prices from the first coupon. The last row is taken as the total and removed
     * from the model's own list before the rest reaches the adapter.
     */
    fun showGuestPriceDetails() {
        overviewModel?.overViewCourseModel?.priceDetailsForGuest?.let {
            val priceDetailsForGuest = it
            val coupons = priceDetailsForGuest.couponsList?.get(0)

            coupons?.priceDetails?.let {priceDetails ->
                binding.layoutPriceDetails.visibility = View.VISIBLE

                val finalPriceDetail = priceDetails[priceDetails.size - 1]
                binding.tvTotalPriceLabel.text = finalPriceDetail.label
                binding.tvTotalPriceValue.text = finalPriceDetail.value

                priceDetails.removeAt(priceDetails.size - 1)

                priceDetailAdapter?.setList(priceDetails)
            }
            // A submit button swaps the purchase layout for the submit layout with that button's
            // text.
            priceDetailsForGuest.label?.let {label->
                label.submitButton?.let {
                    binding.btnSubmit.text = it.text
                    binding.layoutSubmit.visibility = View.VISIBLE
                    binding.layoutPurchase.visibility = View.GONE
                }

            }
        }
    }

    /**
     * Opens one content item in detail view with the amount from the listener; the course id
     * travels with it.
     */
    override fun openContentDetail(contentBaseModel: ContentBaseModel) {
        val intent = Intent(requireContext(), ContentActivity::class.java)
        intent.putExtra("PARAM_IS_DETAIL_VIEW", true)
        intent.putExtra("PARAM_AMOUNT", listener?.getAmount())
        intent.putExtra("PARAM_TITLE", contentBaseModel.name)
        intent.putExtra("PARAM_CONTENT_MODEL", contentBaseModel)
        intent.putExtra("PARAM_COURSE_ID",courseId)
        startActivityForResult(intent, 6008)
    }

    /**
     * An empty state name leaves the purchasing label unchanged, though the state is still stored.
     */
    fun showPurchasingState(state: GetOverviewModel.States) {
        selectedState = state
        if (state.name.isNotEmpty()) {
            binding.tvPurchasingIn.text =
                String.format(getString(R.string.purchasing_in), state.name)
        }
    }

    /**
     * The sheet closes and a toast shows only when text is returned; the overview is refreshed in
     * every case.
     */
    override fun onCouponRemoved(coupon: String, text: String?) {
        if (text != null) {
            studentCouponSheet?.dismiss()
            showToast(getString(R.string.coupon_removed))
        }
        getPresenter().refreshOverview(courseId)
    }

    /**
     * Any previous sheet in bottomSheetDialog is cancelled before this one replaces it; nothing
     * happens without an activity.
     */
    fun showTrialPurchaseSheet(endSessionCard: GetOverviewModel.EndSessionCard,showAmount:Int){
        val activity: FragmentActivity = activity ?: return
        bottomSheetDialog?.cancel()
        bottomSheetDialog = BottomSheetDialog(activity)
        val view1 = layoutInflater.inflate(R.layout.layout_bottom_sheet_trial_purchase_course, null)

        val ivCancel = view1.findViewById<ImageView>(R.id.iv_close_trial_sheet)
        val ivCourse = view1.findViewById<ImageView>(R.id.iv_course_icon)
        val title = view1.findViewById<TextView>(R.id.tv_trial_title)
        val tvCourseTitle = view1.findViewById<TextView>(R.id.tv_course_title)
        val tvDiscPrice = view1.findViewById<TextView>(R.id.tv_disc_price)
        val tvPrice = view1.findViewById<TextView>(R.id.tv_price)
        val tvDiscount = view1.findViewById<TextView>(R.id.tv_discount)
        val tvChargesText = view1.findViewById<TextView>(R.id.tv_handling_charges_text)
        val cvCoupon = view1.findViewById<CardView>(R.id.card_coupon)
        val ivBuyNow = view1.findViewById<ImageView>(R.id.iv_buy_now)
        val tvBuyNow = view1.findViewById<TextView>(R.id.tv_code_new)
        val tvBuySubtext = view1.findViewById<TextView>(R.id.tv_coupon_info)
        val tvDiscText = view1.findViewById<TextView>(R.id.tv_coupon_discount_price)
        val tvBuyMinimumText = view1.findViewById<TextView>(R.id.tv_buy_course_text)
        val btnBuyNow = view1.findViewById<Button>(R.id.btn_buy_now)

        title.text = endSessionCard.title
        ImageLoader.loadImage(ivCourse, endSessionCard.courseImageUrl, R.drawable.course_placeholder)
        tvCourseTitle.text = endSessionCard.courseName

        // Missing price or discount count as 0. With price 1000 and discount 250 the sheet shows
        // 750 and a percent of 25.0; a zero discount hides both discount views.
        val priceStr = endSessionCard.price?.toFloat() ?: 0f
        val discountStr = endSessionCard.discount?.toFloat() ?: 0f
        tvChargesText.visibility = toVisibleOrGone(isNotEmpty(endSessionCard.handlingChargesText))
        tvChargesText.text = endSessionCard.handlingChargesText ?: ""
        tvPrice.text = "${CurrencyFormatter.create().formatAmount(priceStr.toString(),0)}"
        tvDiscPrice.visibility = toVisibleOrGone(discountStr!=0f)
        tvDiscount.visibility = toVisibleOrGone(discountStr!=0f)
        // Strike through the original price only when a discount applies
        tvPrice.paintFlags = tvPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        if (discountStr == 0f) {
            tvPrice.paintFlags = tvPrice.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
        }
        tvDiscPrice.text =
            "${CurrencyFormatter.create().format((priceStr - discountStr).toString())}"
        tvDiscount.text =
            String.format("%.1f" + requireContext().getString(R.string.percent_off), (discountStr / priceStr) * 100)
        tvBuyMinimumText.text = endSessionCard.text
        btnBuyNow.text = endSessionCard.buttonText

        // The coupon card appears only when the footer exists; its emblem text color defaults to
        // white.
        cvCoupon.visibility = toVisibleOrGone(endSessionCard.bottomDrawerFooter != null)
        if (endSessionCard.bottomDrawerFooter != null) {
            endSessionCard.bottomDrawerFooter.apply {
                ImageLoader.loadImage(ivBuyNow, icon, R.drawable.ic_promo_code_tag)
                tvBuyNow.text = heading
                tvBuySubtext.text = subHeading
                    emblem?.let {
                        tvDiscText.text = it.text
                        ImageLoader.setTextColor(tvDiscText,it.txtColor,"#FFFFFF")
                    }
            }
        }

        // Buy passes showAmount into onAddressClick, which uses it as the purchase status for
        // checkout.
        btnBuyNow.setOnClickListener {
            onAddressClick(this, showAmount, it)
        }

        ivCancel.setOnClickListener {
            onDismissSheetClick(this, it)
        }

        bottomSheetDialog?.setContentView(view1)
        bottomSheetDialog?.let {
            it.show()
        }

    }

    /**
     * Unlike onEditItem this passes isFromCourse false and leaves other sheets open; request 104
     * still reloads on success.
     */
    override fun onEditLive(upcomingLiveModel: UpcomingLiveModel, position: Int) {
        startActivityForResult(
            AgoraLiveClassesActivity.createIntent(
                requireContext(),
                Constants.ScopeLevel.MULTIPLE_COURSE.value.toString(),
                upcomingLiveModel.id.toString(),
                upcomingLiveModel.liveCard?.isAgora,
                isFromCourse = false
            ).putExtra("PARAM_ENTITY_ID", courseId), 104
        )

    }

    private lateinit var upcomingSheetRecyclerView: RecyclerView

    private lateinit var upcomingBottomSheetLiveAdapter: UpcomingLiveListAdapter

    /**
     * Injected service used for the course view counter, the stored best-coupon snapshot and the
     * user id.
     */
    @Inject
    lateinit var dataManager: ApiService

    /**
     * A message means the coupon was applied: the sheet closes and the confirmation dialog shows.
     * The overview is refreshed in every case.
     */
    override fun onCouponApplied(couponCode: String, message: String?) {
        if (message != null) {
            studentCouponSheet?.dismiss()
            showCouponAppliedDialog(couponCode)
        }
        presenter.refreshOverview(courseId)
    }

    /**
     * With multiple validities and a row selected, the full price list, total included, is mapped
     * to the selected position. Otherwise for Price, Discount, Total the adapter gets the first
     * two and the labels show Total.
     */
    override fun showCoupons(couponsModel: CouponsModel) {
        val priceDetails = couponsModel.priceDetails
        val priceDetailsDropDown = ArrayList<CouponPriceDetail>()
        priceDetails?.let {
            if (overviewModel?.overViewCourseModel?.multipleValiditySelected.isYes() && multipleValidityListAdapter.selectedPosition() != -1) {
                val priceMap =
                    hashMapOf((multipleValidityListAdapter.selectedPosition()) to priceDetails)
                multipleValidityListAdapter.priceMap = priceMap
            } else {
                for (i in 0 until priceDetails.size - 1)
                    priceDetailsDropDown.add(priceDetails[i])

                // the last price detail is shown apart from the list
                val lastItem = priceDetails[priceDetails.size - 1]
                binding.totalPriceLabel.text = lastItem.label
                binding.totalPriceValue.text = lastItem.value
                priceDetailAdapter?.submitList(priceDetailsDropDown)
            }
        }
    }

    override fun stopRefreshing() {
        binding.swipeRefreshLayout.isRefreshing = false
    }

    /**
     * The content layout is hidden and the error container shows the message; this method does not
     * restore the content.
     */
    override fun showError(errorMsg: String?) {
        binding.contentLayout.visibility = View.GONE
        binding.errorLayout.errorContainer.visibility = View.VISIBLE
        binding.errorLayout.errorText.text = errorMsg
    }

    /**
     * Builds the upcoming list sheet into bottomSheetDialog and sets the lateinit views that
     * onUpcomingLiveLoaded and onUpcomingToggled use; the other-faculty switch is shown to owners
     * only.
     */
    fun showUpcomingLiveList() {
        val activity = activity ?: return
        bottomSheetDialog = BottomSheetDialog(activity)
        val view: View =
            layoutInflater.inflate(R.layout.layout_bottom_sheet_upcoming_list_new, null)
        val tvUpcomingLiveMainTitle = view.findViewById<TextView>(R.id.tv_upcoming_live_main_title)
        val llShowOtherFaculty = view.findViewById<LinearLayout>(R.id.ll_show_other_faculty)
        val sbOtherFaculty = view.findViewById<SwitchCompat>(R.id.sb_other_faculty)
        val ivCloseUpcoming = view.findViewById<ImageView>(R.id.iv_close_upcoming)
        upcomingProgressBar = view.findViewById(R.id.upcoming_progress_bar)
        noClassLayout = view.findViewById<LinearLayout>(R.id.ll_no_class_found)
        upcomingSheetRecyclerView = view.findViewById<RecyclerView>(R.id.rv_upcoming_live)
        upcomingSheetRecyclerView.layoutManager = LinearLayoutManager(activity)
        upcomingSheetRecyclerView.itemAnimator = DefaultItemAnimator()
        llShowOtherFaculty.visibility = presenter.isOwner().toVisibleOrGone()
        sbOtherFaculty.setOnCheckedChangeListener { buttonView, isChecked ->
            onUpcomingToggled(buttonView, isChecked)
        }
        upcomingBottomSheetLiveAdapter = UpcomingLiveListAdapter(
            this,
            presenter.dataManager.loggedInUserType,
            presenter.dataManager.agoraEnabled.isYes()
        )
        upcomingSheetRecyclerView.adapter = upcomingBottomSheetLiveAdapter
        ivCloseUpcoming.setOnClickListener { onDismissFirstDialog(it) }
        bottomSheetDialog?.setContentView(view)
        bottomSheetDialog?.show()
    }

    /**
     * An empty URL shows an invalid-URL toast instead of opening the viewer.
     */
    override fun openDocument(contentBaseModel: ContentBaseModel) {
        if (!TextUtils.isEmpty(contentBaseModel.url))
            startActivity(
                Intent(context, PdfViewerActivity::class.java)
                    .putExtra("PARAM_DOC_URL", contentBaseModel.url)
            )
        else showToast(getString(R.string.invalid_url))
    }

    /**
     * Adds the content and then updates its status at the same position with its id and type.
     */
    override fun onContentAdded(
        contentBaseModel: ContentBaseModel,
        translationYPosition: Int,
        scrollTo: String?
    ) {
        presenter.addContent(contentBaseModel, translationYPosition, scrollTo)
        presenter.updateContentStatus(
            translationYPosition,
            contentBaseModel.id,
            contentBaseModel.type
        )
    }

    /**
     * Owners log go-live before the class's cta deeplink opens; a class without one only logs.
     */
    override fun onLiveClassClick(upcomingLiveModel: UpcomingLiveModel, position: Int) {

        //fire analytics
        if (presenter.isOwner()) {
            val map = HashMap<String, Any>()
            map["course_id"] = courseId
            overviewModel?.overViewCourseModel?.details?.name?.let { courseName ->
                map["course_name"] = courseName
            }
            Analytics.track("course_go_live", map, requireContext())
        }

        upcomingLiveModel.liveCard?.cta?.deeplink?.let {
            DeeplinkNavigator.navigate(requireContext(), upcomingLiveModel.liveCard?.cta?.deeplink!!, null)
        }
    }

    /**
     * The options sheet replaces any earlier one in liveOptionsBottomSheet, and each option
     * follows the class's upcomingDotMenu flags.
     */
    override fun onLiveClassDotMenuClick(upcomingLiveModel: UpcomingLiveModel, position: Int) {

        liveOptionsBottomSheet = BottomSheetDialog(requireContext())
        val optionsView: View =
            layoutInflater.inflate(R.layout.layout_bottomsheet_chats_new, null)

        // set values
        val tvOption1: TextView = optionsView.findViewById(R.id.tv_option_1)
        tvOption1.visibility = upcomingLiveModel.upcomingDotMenu?.canEdit.isYes().toVisibleOrGone()
        val tvOption2: TextView = optionsView.findViewById(R.id.tv_option_2)
        tvOption2.visibility = upcomingLiveModel.upcomingDotMenu?.canDuplicate.isYes().toVisibleOrGone()
        val tvOption3: TextView = optionsView.findViewById(R.id.tv_option_3)
        tvOption3.visibility = upcomingLiveModel.upcomingDotMenu?.canDelete.isYes().toVisibleOrGone()
        val tvOption4: TextView = optionsView.findViewById(R.id.tv_option_4)
        tvOption4.visibility = upcomingLiveModel.upcomingDotMenu?.canShare.isYes().toVisibleOrGone()
        val tvCancel: TextView = optionsView.findViewById(R.id.tv_cancel)

        tvOption1.text = getString(R.string.edit)
        tvOption1.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_edit_course,
            0,
            0,
            0
        )

        tvOption2.text = getString(R.string.duplicate_text)
        tvOption2.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_duplicate,
            0,
            0,
            0
        )

        tvOption3.text = getString(R.string.delete)
        tvOption3.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_chat_delete_new,
            0,
            0,
            0
        )

        tvOption4.text = getString(R.string.share)
        tvOption4.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_share_gray,
            0,
            0,
            0
        )

        // The presenter is told the live type before any option is tapped; a class without a live
        // card sends -1.
        presenter.setLiveType(upcomingLiveModel.liveCard?.isAgora ?: -1)

        tvOption1.setOnClickListener {
            onSheetEditClicked(
                upcomingLiveModel,
                position,
            )
        }

        tvOption2.setOnClickListener { onSheetDuplicateClicked(upcomingLiveModel) }

        tvOption4.setOnClickListener { onSheetShareClicked(upcomingLiveModel) }

        tvOption3.setOnClickListener { onSheetDeleteClicked(upcomingLiveModel) }

        tvCancel.setOnClickListener { onSheetCloseClicked() }

        trackEvent("live_class_more_options_click", courseId, overviewModel?.overViewCourseModel?.details?.name)
        liveOptionsBottomSheet?.setContentView(optionsView)
        liveOptionsBottomSheet?.show()
    }

    /**
     * Fills the third live card: the subtitle rule matches bindCardSection, empty text leaves the
     * text view unchanged, and a null card hides the container.
     */
    fun showLiveCard(card: BatchDetailsModel.LiveCard?) {
        if (card != null) {
            binding.liveCardLayout.liveCardContainer.visibility = View.VISIBLE
            val ivThumbnailZoom =
                binding.liveCardLayout.liveCardContainer.findViewById<ImageView>(R.id.iv_thumbnail_zoom)
            val tvZoomText =
                binding.liveCardLayout.liveCardContainer.findViewById<TextView>(R.id.tv_zoom_text)
            val tvStartZoom =
                binding.liveCardLayout.liveCardContainer.findViewById<TextView>(R.id.tv_start_zoom)
            if (card.text1 == null && card.scheduledTime == null && card.text2 == null) {
                if (card.text.isNotEmpty()) {
                    tvZoomText.text = card.text
                }
            } else {
                tvZoomText.visibility = View.VISIBLE
                if (presenter.shouldShowScheduledTime()) {
                    tvZoomText.text = buildSubtitle(card.text1, card.scheduledTime, card.text2)
                } else {
                    tvZoomText.text = card.text1 ?: ""
                }
            }
            if (!TextUtils.isEmpty(card.imageUrl)) {
                ivThumbnailZoom.visibility = View.VISIBLE
                ImageLoader.loadImage(
                    ivThumbnailZoom,
                    card.imageUrl,
                    ResourceUtils.getDrawable(requireContext(), R.drawable.ic_go_live)
                )
            } else {
                ivThumbnailZoom.visibility = View.GONE
            }
            if (card.cta != null) {
                if (!TextUtils.isEmpty(card.cta.text)) {
                    tvStartZoom.visibility = View.VISIBLE
                    tvStartZoom.text = card.cta.text
                }
                tvStartZoom.setOnClickListener { onLiveCardCtaClick(card, it) }
            } else {
                tvStartZoom.visibility = View.GONE
            }
            // The tap target is the live header card view, not the container filled above.
            binding.liveHeaderLayout.liveCardView.setOnClickListener { onLiveCardClick(card, it) }
        } else {
            binding.liveCardLayout.liveCardContainer.visibility = View.GONE
        }
    }

    private var selectedItemId: Int? = null

    /**
     * Tutors get the available-coupons sheet, the first page of coupons for the promoted validity
     * or -1, and a paged horizontal list; students fetch their own coupons, the tutor list is
     * hidden and the apply row opens the validity sheet.
     */
    private fun showCouponSheets() {
        binding.couponsLayout.visibility = View.VISIBLE

        if (presenter.isTutor()) {
            setupAvailableCouponSheet()

            if (overviewModel?.overViewCourseModel?.multipleValiditySelected.isYes() && promotedValidityId != -1)
                presenter.fetchCoupons(true, courseId,
                    overviewModel?.overViewCourseModel?.multipleValiditySelected.isYes(),
                    promotedValidityId, overviewModel?.overViewCourseModel?.metadata?.bundleData?.bundleId
                )
            else
                presenter.fetchCoupons(true, courseId, overviewModel?.overViewCourseModel?.multipleValiditySelected.isYes(), -1, overviewModel?.overViewCourseModel?.metadata?.bundleData?.bundleId)

            binding.rvCoupons.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)

            // Items are spaced by the 8dp dimension converted to pixels; the decoration is skipped
            // when there is no context.
            context?.resources?.getDimension(R.dimen.ayp_8dp)?.toInt()
                ?.let { SpaceItemDecoration(it, 0) }
                ?.let { binding.rvCoupons?.addItemDecoration(it) }
            couponAdapter = CouponAdapter(requireContext(), ArrayList(), this)
            binding.rvCoupons?.adapter = couponAdapter

            binding.rvCoupons?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val lastItemPosition = layoutManager.findLastVisibleItemPosition()
                    if (recyclerView.adapter != null) {
                        // The next page loads when the last visible item is the final one; with 10
                        // items, position 9 plus 1 equals 10 and triggers a fetch unless one is
                        // running or none remain.
                        if ((lastItemPosition + 1) == recyclerView.adapter!!.itemCount) {
                            if (!presenter.isLoading() && presenter.hasMoreData()) {

                                if (overviewModel?.overViewCourseModel?.multipleValiditySelected.isYes() && promotedValidityId != -1)
                                    presenter.fetchCoupons(
                                        false, courseId,
                                        overviewModel?.overViewCourseModel?.multipleValiditySelected.isYes(),
                                        promotedValidityId, overviewModel?.overViewCourseModel?.metadata?.bundleData?.bundleId
                                    )
                                else
                                    presenter.fetchCoupons(
                                        false,
                                        courseId,
                                        overviewModel?.overViewCourseModel?.multipleValiditySelected.isYes(),
                                        -1, overviewModel?.overViewCourseModel?.metadata?.bundleData?.bundleId
                                    )

                            }
                        }
                    }
                }
            })
        } else if (presenter.isStudent()) {
            presenter.fetchStudentCoupons(courseId)
            binding.couponsHeading.visibility = View.GONE
            binding.rvCoupons.visibility = View.GONE

            setupStudentCouponSheet()
            binding.applyCouponLayout.setOnClickListener(::onValidityClick)
        }
    }

    /**
     * Tutors log go-live first. The two live deeplink screens open through an explicit intent with
     * the course name attached; any other screen navigates with clickSource set to course.
     */
    override fun onGoLive(upcomingLiveModel: UpcomingLiveModel, position: Int) {
        if (presenter.isTutor()) {
            val extraParams: java.util.HashMap<String, Any> = java.util.HashMap()
            extraParams["course_id"] = courseId
            overviewModel?.overViewCourseModel?.details?.name?.let { extraParams["course_name"] = it }

            Analytics.track("course_go_live", extraParams, requireContext())

        }

        upcomingLiveModel.liveCard?.cta?.deeplink?.let { deeplink ->
            if (deeplink.screen == "AGORA_LIVE" || deeplink.screen == "AGORA_NEW")
                // getDeeplinkIntent may return null, in which case nothing opens.
                DeeplinkNavigator.getDeeplinkIntent(requireContext(), deeplink)
                    ?.putExtra("PARAM_BATCH_NAME", arguments?.getString(PARAM_COURSE_NAME))
                    ?.let { startActivity(it) }
            else {
                deeplink.clickSource =
                    Constants.EntityScope.COURSE.value.toString()
                DeeplinkNavigator.navigate(requireContext(), deeplink)
            }
        }
    }

    /**
     * Stores a JSON snapshot of the best coupon for this user and course. The payable amount is
     * divided by 100 and rounded, so 49950 becomes 500; without a coupon the discount is 0 and the
     * code "".
     */
    override fun onMaxCouponLoaded(model: CourseMaxDiscountCouponModel?) {
        val optimumCouponModel = model?.data?.optimumCouponModel
        if (optimumCouponModel != null) {
            try {
                overviewModel?.overViewCourseModel?.let {
                    val courseMaxCouponModel = CourseMaxCouponModel(
                        dataManager.userId,
                        presenter.getOrganizationDetails()?.orgName, courseId,
                        ((it.priceDetails?.totalPayableAmount ?: 0f).toFloat() / 100f).roundToInt().toString(),
                        "${it.metadata?.price?.roundToInt()}",
                        it.details?.name,
                        optimumCouponModel.hasCoupon,
                        if (optimumCouponModel.hasCoupon.isNotTrue()) 0 else optimumCouponModel.maxDiscount.toInt(),
                        if (optimumCouponModel.hasCoupon.isNotTrue()) "" else optimumCouponModel.coupon?.code
                    )
                    dataManager.setCourseMaxCoupon(Gson().toJson(courseMaxCouponModel))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Content taps are handled as download taps, with isDownload telling whether a download is
     * running.
     */
    override fun onContentClicked(contentBaseModel: ContentBaseModel, isDownload: Boolean) {
        onDownloadClick(contentBaseModel, isDownload)
    }

    /**
     * Builds the student coupon sheet and finds the views used by showCouponDetails and
     * onCouponApplyClick; closing it runs onDismissValidityDialog.
     */
    private fun setupStudentCouponSheet() {
        studentCouponSheet = BottomSheetDialog(requireContext())
        val view = layoutInflater.inflate(R.layout.coupon_bottom_overview_student, null)
        studentCouponSheet?.setContentView(view)

        couponContainer = view.findViewById(R.id.ll_edit_coupon_code)
        couponLabelView = view.findViewById(R.id.tvStudentBSHeading)
        couponCodeInput = view.findViewById(R.id.couponCodeStudent)
        couponActionButton = view.findViewById(R.id.couponActionStudent)

        view.findViewById<ImageView>(R.id.ivBottomSheetClose).setOnClickListener(::onDismissValidityDialog)

        val recyclerBundles = view.findViewById<RecyclerView>(R.id.recyclerStudentBottomSheet)

        recyclerBundles?.layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // The adapter starts empty and is filled later through studentCouponAdapter.
        studentCouponAdapter = StudentCouponAdapter(arrayListOf(), this)
        recyclerBundles?.adapter = studentCouponAdapter
    }

    /**
     * The sheet may not have been opened yet, so the result is ignored unless both lateinit views
     * exist. append adds rows, otherwise they replace the list; an empty list shows the no-class
     * layout.
     */
    override fun onUpcomingLiveLoaded(append: Boolean, upcomingLiveModelList: ArrayList<UpcomingLiveModel>) {
        if (::upcomingProgressBar.isInitialized && ::upcomingBottomSheetLiveAdapter.isInitialized) {
            upcomingProgressBar.visibility = View.GONE
            upcomingBottomSheetLiveAdapter.updateList(append, upcomingLiveModelList)
            noClassLayout.visibility = upcomingLiveModelList.isEmpty().toVisibleOrGone()
            upcomingSheetRecyclerView.visibility = (!upcomingLiveModelList.isEmpty()).toVisibleOrGone()
        }
    }

    private fun setupAvailableCouponSheet() {
        bottomSheet = BottomSheetDialog(requireContext())
        val view = layoutInflater.inflate(R.layout.coupon_bottom_overview, null)
        bottomSheet?.setContentView(view)
        val recyclerCoupons = view.findViewById<RecyclerView>(R.id.recycler_availableCoupons)
        if (recyclerCoupons != null) {
            recyclerCoupons.layoutManager =
                LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        }

        /***********************************************Dummy data*************************************************/
        val availableCoupons: ArrayList<AvailableCoupon> = ArrayList()
        availableCoupons.add(
            AvailableCoupon("Rs 800 Off", "New Year Discount", "Valid till Jan 21, 2020", "NEW800", "REMOVE")
        )
        availableCoupons.add(
            AvailableCoupon("Rs 800 Off", "New Year Discount", "Valid till Jan 21, 2020", "NEW800", "REMOVE")
        )
        availableCoupons.add(
            AvailableCoupon("Rs 800 Off", "New Year Discount", "Valid till Jan 21, 2020", "NEW800", "REMOVE")
        )
        availableCoupons.add(
            AvailableCoupon("Rs 800 Off", "New Year Discount", "Valid till Jan 21, 2020", "NEW800", "REMOVE")
        )
        /***********************************************Dummy data*************************************************/
        val adapter = AvailableCouponsAdapter(availableCoupons)
        recyclerCoupons?.adapter = adapter

        val buttonDone = view.findViewById<Button>(R.id.button)
        // Done runs onDismissInfoDialog, which closes the sheet held in bottomSheet.
        buttonDone.setOnClickListener(::onDismissInfoDialog)
    }

    override fun openContent(contentBaseModel: ContentBaseModel) {
        val maxVideoDownloads =
            contentBaseModel.videoMaxCount?.let { maxVideoCount ->
                maxVideoCount
            } ?: 0

        val maxVideoDuration =
            contentBaseModel.videoMaxDuration?.let { duration ->
                duration
            } ?: 0L
        // Marks the content as coming from the course scope before any player opens.
        contentBaseModel.sourceType = ImageLoader.toSourceType(Constants.ScopeLevel.COURSE.value)
        when {
            contentBaseModel.videoType.equals(
                CurrencyFormatter.VideoPlayerEngine.YOUTUBE.type
            ) -> {
                startActivity(
                    Intent(context, PlayVideoActivity::class.java)
                    .putExtra("PARAM_SOURCE", "Course")
                    .putExtra("PARAM_SOURCE_ID", courseId.toString() )
                    .putExtra("PARAM_IS_HIDE_SUGGESTION", true)
                    .putExtra("PARAM_VIDEO_ID", CountFormatter.extractVideoId(contentBaseModel.url)))
            }

            contentBaseModel.videoType.equals(CurrencyFormatter.VideoPlayerEngine.EXO_HOSTED.type) -> {
                // A video watched to the end restarts from 0 rather than resuming at its end;
                // request 71 is used for both player branches.
                if (contentBaseModel.lastSeek == contentBaseModel.durationInMiliSecond) {
                    contentBaseModel.lastSeek = 0
                }
                contentBaseModel.courseId = courseId
                startActivityForResult(OnlineExoPlayerActivity.createIntent(
                        requireContext(), contentBaseModel, 1), 71)
            }

            else -> {
                if (contentBaseModel.lastSeek == contentBaseModel.durationInMiliSecond) {
                    contentBaseModel.lastSeek = 0
                }
                contentBaseModel.courseId = courseId

                startActivityForResult(OnlineExoPlayerActivity.createIntent(
                        requireContext(), contentBaseModel, 1), 71)
            }
        }

    }

    /**
     * The event uses the coupon code and name, "" without a name, and errors are only logged. The
     * request sends couponLabelText as its third argument.
     */
    override fun onCouponSelected(couponsModel: CouponsModel) {
        try {
            val map = HashMap<String, Any>()
            map["course_id"] = courseId
            couponsModel.coupon?.code?.let { code ->
                map["coupon_code"] = code
            }
            map["coupon_name"] = couponsModel.coupon?.name ?: ""
            Analytics.track("course_coupon_applied", map, requireContext())
        } catch (e: Exception) {
            Logger.logError(e)
        }
        couponsModel.coupon?.code?.let { code ->
            presenter.applyCoupon(code, courseId, couponLabelText)
        }
    }

    /**
     * Injection and attach must precede initViews, because setUp uses the presenter. The offline
     * manager is set after setUp, before any overview arrives to build the content adapter.
     */
    override fun setupViews(view: View) {
        getFragmentComponent().inject(this)
        presenter.onAttach(this)
        initViews(view as ViewGroup)

        offlineManager = (activity?.application as ClassplusApplication).offlineManager
    }

    /**
     * Replaces one course row at the given position with the updated course.
     */
    override fun onCourseUpdated(position: Int, courseList: CourseListModel.CourseList) {
        courseAdapter?.updateCourse(position, courseList)
    }

    /**
     * Nested scrolling is off because this list sits inside the overview's scrolling layout.
     */
    private fun setupCourseList() {
        val mLayoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)

        courseAdapter = CourseAdapter(arrayListOf(), object : CourseAdapter.CourseListener {
            override fun onCourseClick(course: CourseBaseModel) {
                startActivity(
                    Intent(context, OnlineBatchDetailActivity::class.java)
                        .putExtra("PARAM_COURSE_NAME",course.name)
                        .putExtra("PARAM_COURSE_ID",course.id)
                )
            }

            // A null checkout link is ignored; otherwise the presenter gets the position and link.
            override fun onCourseAction(position: Int, checkoutLink: String?) {
                checkoutLink?.let {
                    presenter.handleCourseAction(position, checkoutLink)
                }
            }

        })

        with(binding.rvCourses) {
            layoutManager = mLayoutManager
            adapter = courseAdapter
            isNestedScrollingEnabled = false
        }
    }

    /**
     * Faculties (112) and live edits (104) reload on success. An address (122) is stored and
     * reloads. An address during buying (123) is stored and continues to checkout. A cancelled 122
     * or 123 reloads.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 112 && resultCode == Activity.RESULT_OK) {
            loadCourseData()
        } else if (requestCode == 104 && resultCode == Activity.RESULT_OK) {
            loadCourseData()
        } else if (requestCode == 122 &&
                resultCode == Activity.RESULT_OK
        ) {
            addressId = data?.getIntExtra("ADDRESS_ID", -1)
            loadCourseData()
        } else if (requestCode == 123 &&
                resultCode == Activity.RESULT_OK
        ) {
            // Clearing the flag keeps onResume from reloading over the checkout that starts here
            // with showSignUp, or -1 without metadata.
            reloadOnResume = false
            addressId = data?.getIntExtra("ADDRESS_ID", -1)
            startCheckout(
                    overviewModel?.overViewCourseModel?.metadata?.showSignUp ?: -1,
                    false, false
            )
        } else if ((requestCode == 122 ||
                        requestCode == 123) &&
                resultCode == Activity.RESULT_CANCELED
        ) {
            loadCourseData()
        }
    }

    /**
     * The host must implement CourseOverviewListener; any other context throws here, so the
     * listener is set before the view is created.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context !is CourseOverviewListener) {
            throw  RuntimeException("$context must implement OnlineOverviewFragmentListener")
        } else {
            this.listener = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstance: Bundle?): View? {
        // attachToParent is false because the fragment manager adds the returned root.
        binding = CouponSheetBinding.inflate(inflater, container, false)
        val view = binding.root
        // setupViews (run by the base once the view exists) needs binding, so inflation must come
        // first; it also injects the presenter, which every later callback relies on.
        return view
    }

    /**
     * The presenter detaches before the subscriptions are disposed, so no later callback reaches a
     * detached view.
     */
    override fun onDestroy() {
        presenter.onDetach()
        disposables?.dispose()
        super.onDestroy()
    }

    /**
     * Any pause flags a reload for the next resume, and the video view pauses along with the
     * fragment.
     */
    override fun onPause() {
        reloadOnResume = true
        binding.rlVideo.pause()
        super.onPause()
    }

    /**
     * The reload runs once and the flag is cleared; the video view resumes either way.
     */
    override fun onResume() {
        super.onResume()
        if (reloadOnResume) {
            reloadData()
            reloadOnResume = false
        }
        binding.rlVideo.resume()
    }

    /**
     * Only the id -11 opens the faculties screen in add mode; request 112 reloads on success.
     */
    override fun onFacultiesLoaded(facultiesInfoModel: FacultiesInfoModel) {
        if (facultiesInfoModel.id == -11) {
            val intent = Intent(context, StoreFacultiesActivity::class.java)
            intent.run {
                putExtra("param_course_id", courseId)
                putExtra("param_add_faculty", true)
            }
            startActivityForResult(intent, 112)
        }
    }

    /**
     * Builds the breakup sheet into bottomSheetDialog without showing it; the pricing link shows
     * it later. Only the exact string "0" hides the handling charges row.
     */
    fun showPricingBreakup(priceBreakup: PriceBreakupModel) {
        bottomSheetDialog = BottomSheetDialog(requireActivity())
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_pricing_breakup, null)

        view.findViewById<TextView>(R.id.tv_selling_price).text = String.format(
                "%s",
                CurrencyFormatter.create().format(priceBreakup.sellingPrice)
        )

        view.findViewById<TextView>(R.id.tv_your_share).text = String.format(
                "%s",
                CurrencyFormatter.create().format(priceBreakup.yourShare)
        )

        view.findViewById<TextView>(R.id.tv_owner_share).text = String.format(
                "%s",
                CurrencyFormatter.create().format(priceBreakup.ownerShare)
        )

        if (priceBreakup.handlingCharges.equals("0")) {
            view.findViewById<LinearLayout>(R.id.ll_internet_handling_charges).visibility = View.GONE
        } else {
            view.findViewById<LinearLayout>(R.id.ll_internet_handling_charges).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tv_internet_handling_charges).text = String.format(
                    "%s",
                    CurrencyFormatter.create().format(priceBreakup.handlingCharges)
            )
        }

        view.findViewById<TextView>(R.id.btn_done).setOnClickListener { bottomSheetDialog?.dismiss() }

        bottomSheetDialog?.setContentView(view)
    }

    /**
     * Video rules get a section, then preview hints get theirs, with a divider only when both
     * exist; for one video text and one hint the rows are section, item, divider, section, item.
     * Nothing happens without an activity.
     */
    fun showRecipientList(videoRecipients: List<String>, previewRecipients: List<String>) {
        val context: Context = activity ?: return

        bottomSheetDialog = BottomSheetDialog(context)
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_recipient_list, null)

        // setup recycler view
        view.findViewById<RecyclerView>(R.id.recycler_recipients).run {
            layoutManager = LinearLayoutManager(context)
            itemAnimator = DefaultItemAnimator()
            view.findViewById<TextView>(R.id.tv_video_restriction_title).visibility = View.GONE
            view.findViewById<View>(R.id.divider_video_restriction).visibility = View.GONE

            val adapterItems = arrayListOf<ViewItem>()

            if (videoRecipients.isNotEmpty()) {
                adapterItems.add(SectionItem(getString(R.string.video_permission)))
                for (item in videoRecipients) {
                    adapterItems.add(RecipientItem(item))
                }
            }

            if (previewRecipients.isNotEmpty()) {
                if (adapterItems.isNotEmpty()) adapterItems.add(DividerItem())
                adapterItems.add(SectionItem(getString(R.string.preview_course_feature)))
                for (item in previewRecipients) {
                    adapterItems.add(RecipientItem(item))
                }
            }

            adapter = RecipientAdapter(adapterItems)
        }

        view.findViewById<TextView>(R.id.tv_done).setOnClickListener { bottomSheetDialog?.dismiss() }

        bottomSheetDialog?.setContentView(view)
        bottomSheetDialog?.show()
    }

    override fun onBackRequested() {
        listener?.onBackRequested()
    }

    /**
     * The emblem is passed only if it is Parcelable, otherwise null; the subjective flag is
     * typeOfTest read as YES.
     */
    fun openTestStats(testModel: ContentBaseModel) {
        startActivity(Intent(context, StoreTestStatsActivity::class.java)
                .putExtra("PARAM_COURSE_ID", courseId)
                .putExtra("PARAM_BATCH_TEST_ID", testModel.testId)
                .putExtra("PARAM_CONTENT_ID", testModel.id)
                .putExtra("PARAM_TEST_NAME", testModel.name)
                .putExtra("PARAM_NO_OF_ATTEMPTS", testModel.numberOfAttemptsRemaining)
                .putExtra("IS_SUBJECTIVE_TEST", testModel.typeOfTest.isYes())
                .putExtra("PARAM_EMBLEM", testModel.emblem as? Parcelable))
    }

    /**
     * Builds the resale sheet without showing it; the validity info link shows it. The share is
     * shown with a % sign, and an empty description hides its row.
     */
    fun showResalePricing(resalePricingModel: ResalePricingModel) {
        bottomSheetDialog = BottomSheetDialog(requireActivity())
        val view = layoutInflater.inflate(R.layout.layout_bottom_sheet_resale_pricing, null)

        view.findViewById<TextView>(R.id.tv_price).text = String.format(
                "%s",
                CurrencyFormatter.create().format(resalePricingModel.minPrice)
        )

        view.findViewById<TextView>(R.id.tv_discount).text = String.format(
                "%s%%",
                resalePricingModel.priceShare
        )

        if (!resalePricingModel.description.isNullOrEmpty()) {
            view.findViewById<LinearLayout>(R.id.ll_discount_price_info).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tv_discount_price_info).text = resalePricingModel.description
        } else {
            view.findViewById<LinearLayout>(R.id.ll_discount_price_info).visibility = View.GONE
        }

        view.findViewById<TextView>(R.id.btn_done).setOnClickListener { bottomSheetDialog?.dismiss() }

        bottomSheetDialog?.setContentView(view)
    }

    /**
     * The content is saved before the permission check so a grant for request 72 can start the
     * same download.
     */
    override fun downloadContent(context: Context, contentBaseModel: ContentBaseModel) {
        this.contentModel = contentBaseModel
        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            contentAdapter?.startDownload(context, contentBaseModel, this)
        } else {
            presenter.getPermissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE).also {
                requestPermissions(72,
                        *it
                )
            }

        }
    }

    /**
     * True when the layout exists and has no content.
     */
    override fun hasNonEmptyLayout(): Boolean {
        return binding.nel != null && !binding.nel.hasContent()
    }

    /**
     * Shows the swipe spinner first so the user sees the refetch; stopRefreshing or the content
     * state clears it.
     */
    private fun reloadData() {
        showLoading()
        loadCourseData()
    }

    private var pendingPdfContent: ContentBaseModel? = null

    /**
     * The sheet's content parent is made transparent so rounded corners in the layout show. The
     * behaviour comes from that parent and starts hidden until onOpenBottomSheet expands it.
     */
    private fun setUpCouponSheet() {
        resellerCouponSheet = BottomSheetDialog(requireContext())
        val layoutInflater: LayoutInflater = layoutInflater
        rootView = layoutInflater.inflate(R.layout.reseller_coupons, null)
        resellerCouponSheet?.setContentView(rootView!!)

        val coordinatorLayout: View = rootView?.parent as View
        coordinatorLayout.setBackgroundColor(Color.TRANSPARENT)

        val couponRecycler = coordinatorLayout.findViewById<RecyclerView>(R.id.recycler_reseller_availableCoupons)
        couponRecycler?.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        val list = ArrayList<CouponModel>()
        list.add(CouponModel("20% off upto  ₹ 2,000", "NEW20"))
        list.add(CouponModel("30% off upto  ₹ 1,000", "PHY30"))
        list.add(CouponModel("Flat  ₹ 200 off", "GRAB200"))
        list.add(CouponModel("20% off upto  ₹ 2,000", "NEW20"))
        list.add(CouponModel("20% off upto  ₹ 2,000", "NEW20"))
        list.add(CouponModel("20% off upto  ₹ 2,000", "NEW20"))
        list.add(CouponModel("20% off upto  ₹ 2,000", "NEW20"))

        val couponAdapter = ResellerCouponAdapter(list)
        couponRecycler?.adapter = couponAdapter

        bottomSheetBehavior = BottomSheetBehavior.from(coordinatorLayout)
        bottomSheetBehavior?.state = BottomSheetBehavior.STATE_HIDDEN

        val closeView: ImageView = coordinatorLayout.findViewById(R.id.button)
        closeView.setOnClickListener {
            dismissDialog(this, it)
        }
    }

    /**
     * Content and the fromStorage flag are saved first, so a grant for request 73 can start the
     * same content.
     */
    override fun onDownloadRequested(contentBaseModel: ContentBaseModel, fromStorage: Boolean) {
        pendingContent = contentBaseModel
        hasLiveClasses = fromStorage

        if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            startContent(contentBaseModel, fromStorage)
        } else {
            requestPermissions(73, *presenter.getPermissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        }
    }

    /**
     * Each request code maps to one deferred action: 1 re-clicks the chat button, 69 the receipt
     * button, 72 resumes the saved download, 73 starts the saved content; a denial shows a
     * code-specific toast.
     */
    override fun onPermissionResult(requestCode: Int, granted: Boolean) {
        if (requestCode == 1) {
            if (!granted)
                showToast(getString(R.string.camera_storage_permission_required_for_chat_funtionality))
            else
                binding.llChat.performClick()
        }

        if (requestCode == 69) {
            if (!granted) {
                showToast(getString(R.string.storage_permission_required_for_download))
            } else {
                binding.llViewReceipt.performClick()
            }
        }
        // A grant resumes the download that downloadContent kept in contentModel.
        if (requestCode == 72) {
            if (!granted) {
                showToast(getString(R.string.storage_permission_required_pdf_msg))
            } else {
                contentModel?.let {
                    contentAdapter?.startDownload(requireContext(), it, this)
                }

            }
        }
        // The saved flag lives in hasLiveClasses; if it is null the content is not started.
        if (requestCode == 73) {
            if (!granted) {
                showToast(getString(R.string.storage_permission_required_test_msg))
            } else {
                pendingContent?.let {
                    hasLiveClasses?.let { it1 ->
                        startContent(it, it1)
                    }

                }

            }
        }
    }

    override fun onContentSelected(contentBaseModel: ContentBaseModel) {

    }

    override fun onContentViewed(contentBaseModel: ContentBaseModel) {

    }

    override fun onContentShared(contentBaseModel: ContentBaseModel) {

    }

    /**
     * Explicit accessor used by the companion handlers; the property's own getter is renamed so
     * both exist.
     */
    fun getPresenter() = presenter

    /**
     * The adapter's dot menu opens the same options sheet as onLiveClassDotMenuClick.
     */
    override fun openDotMenu(model: UpcomingLiveModel, adapterPosition: Int) = onLiveClassDotMenuClick(model, adapterPosition)

    /**
     * Go live from the adapter takes the same path as onGoLive, analytics included.
     */
    override fun onGoLiveClick(upcomingLiveModel: UpcomingLiveModel, position: Int) = onGoLive(upcomingLiveModel, position)

    /** The views are set up once the presenter is attached. */
    private fun initViews(view: ViewGroup) = setUp(view)

    /** After a load the free content list shows each item's current state. */
    private fun refreshContent(notify: Boolean) {
        // false does nothing, and a missing content adapter is skipped.
        if (notify) contentAdapter?.notifyDataSetChanged()
    }
}
