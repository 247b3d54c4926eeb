package app.course.overview

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.ProgressBar
import com.google.android.material.bottomsheet.BottomSheetDialog
import co.classplus.app.data.model.base.UserBaseModel
import co.classplus.app.data.model.batch.overview.BatchDetailsModel
import co.classplus.app.data.model.chat.DbParticipant
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.data.model.videostore.overview.GetOverviewModel
import co.classplus.app.ui.common.chat.chatwindow.ChatWindowActivity
import co.classplus.app.ui.common.videostore.batchdetail.overview.permissions.CourseResellPermissionsActivity
import co.classplus.app.ui.common.offline.manager.OfflineManager
import co.jarvis.seth.R
import upcoming.live.UpcomingLiveAdapter
import upcoming.live.UpcomingLiveAdapter2
import base.BaseFragment
import tracking.Analytics
import app.enums.DeeplinkNavigator
import app.enums.Logger
import app.enums.ShareUtil
import utils.isYes
import databinding.CouponSheetBinding
import network.ApiService
import content.ContentPresenter.ContentPresenterCallback
import java.util.ArrayList
import javax.inject.Inject

/**
 * Listener interfaces let the adapters, helpers and coowner view call back into this fragment
 * instead of each holding its own navigation logic.
 */
class CourseOverviewFragment : BaseFragment(), CourseOverviewView, ContentPresenterCallback,
    CouponAdapter.LiveClassListener, AddressHelper.AddressListener, CoownerView.InstallmentListener,
    UpcomingLiveAdapter.UpcomingLiveListener, UpcomingLiveAdapter2.SheetLiveListener, MultipleValidityAdapter.OfflineListener {

    @Inject
    lateinit var presenter: CourseOverviewPresenter<CourseOverviewView>
    @Inject
    lateinit var analytics: ApiService
    /**
     * Stays -1 until it is read from the "PARAM_COURSE_ID" argument, so every presenter call and
     * analytics map made before then carries -1.
     */
    private var courseId: Int = -1
    private lateinit var binding: CouponSheetBinding
    private lateinit var upcomingProgressBar: ProgressBar

    private var bottomSheetDialog: BottomSheetDialog? = null
    private var bottomSheetDialog2: BottomSheetDialog? = null
    private var priceDetailAdapter: CouponAdapter2? = null
    private var coownerView: CoownerView? = null
    private var listener: CourseOverviewListener? = null
    private var courseName: String? = null
    private var overviewModel: GetOverviewModel.OverViewModel? = null
    private var overviewStates: GetOverviewModel.States? = null
    private var contentModel: ContentBaseModel? = null
    private val extraParams = HashMap<String, String>()
    private var bottomSheet: BottomSheetDialog? = null
    private var offlineManager : OfflineManager? = null

    companion object {
        /**
         * The id and name go into the arguments bundle rather than fields, so they survive the
         * fragment being recreated by the system.
         */
        fun newInstance(courseId: Int, isScheduledCourse: Boolean, courseName: String?): CourseOverviewFragment {
            val bundle = Bundle()
            bundle.putInt("PARAM_COURSE_ID", courseId)
            bundle.putString("PARAM_COURSE_NAME", courseName)
            val fragment = CourseOverviewFragment()
            fragment.arguments = bundle
            return fragment
        }

        private fun CourseOverviewFragment.shareCourse(
            model: GetOverviewModel.OverViewModel?,
            view: View
        ) {
            val map = HashMap<String, Any>()
            map["share_from"] = "Default Share"
            map["course_id"] = courseId
            map["course_name"] = model?.overViewCourseModel?.details?.name.toString()
            Analytics.logEvent("course_share_click", map, requireContext())
            // A missing share URL becomes an empty string, so shareLink is never given null.
            val shareUrl = model?.overViewCourseModel?.details?.shareUrl.orEmpty()
            ShareUtil.getInstance().shareLink(requireContext(), shareUrl, null)
        }

        private fun CourseOverviewFragment.toggleDescription(
            position: Int,
            view: View
        ) {
            // A position that isYes treats as set sends the user to login, and the description is
            // not toggled.
            if (isYes(position)) {
                openLoginRegistration()
                return
            }
            // The label is chosen from the expanded state read before toggle() runs.
            binding.courseDetailHtmlDescription.run {
                if (isExpanded()) {
                    binding.tvReadMore.text = getString(R.string.read_less)
                } else {
                    binding.tvReadMore.text = getString(R.string.read_more)
                }
                toggle()
            }
        }

        private fun CourseOverviewFragment.onUpcomingToggled(
            buttonView: CompoundButton,
            isChecked: Boolean
        ) {
            // The progress bar is shown before the request, so it is visible while the presenter
            // handles the toggle.
            upcomingProgressBar.visibility = View.VISIBLE
            presenter.toggleUpcoming(true, courseId, isChecked)
        }

        private fun CourseOverviewFragment.onContentNavigate(position: Int, view: View) {
            // Only users for whom isYes(position) is false reach the content screen. The others
            // get no action here.
            if (!isYes(position)) {
                listener?.navigateToContent()
            }
        }

        private fun CourseOverviewFragment.onDismissFirstDialog(view: View) {
            bottomSheetDialog?.dismiss()
        }

        private fun CourseOverviewFragment.onAllContentClick(
            position: Int,
            properties: HashMap<String, Any>,
            view: View
        ) {
            if (isYes(position)) {
                // The guest analytics call is wrapped so that a logging failure can't stop the
                // login screen from opening below.
                try {
                    val map = HashMap<String, Any>()
                    map["screen_name"] = "course"
                    Analytics.logEvent("guest_check_content_click", map, requireContext())
                } catch (e: Exception) {
                    Logger.logError(e)
                }
                // Guests go to login instead of the content screen, and the course-content
                // analytics event is not logged for them.
                openLoginRegistration()
            } else {
                Analytics.logEvent(
                    "course_all_course_content_click",
                    properties, requireContext()
                )
                listener?.navigateToContent()
            }
        }

        private fun CourseOverviewFragment.onRestrictionInfoClick(
            canSample: Boolean,
            sampleData: GetOverviewModel.SamplingData?,
            model: GetOverviewModel.VideoRestrictionModel?,
            view: View
        ) {
            // Does nothing unless sampling is allowed.
            if (!canSample) return
            val disclaimerList = ArrayList<String>()
            // The hint text is added only when sampling is enabled and the hint is non-null, so
            // the list can be empty. The restriction texts fall back to an empty list.
            sampleData?.takeIf { isYes(it.isEnabled) }?.hintText?.let {
                disclaimerList.add(it)
            }
            showRecipientList(model?.restrictionTexts.orEmpty(), disclaimerList)
        }

        private fun CourseOverviewFragment.onLiveCardClick(card: BatchDetailsModel.LiveCard, view: View) {
            // The deeplink is opened only when it is non-null. When it is null the click does
            // nothing.
            card.cta.deeplink?.let { DeeplinkNavigator.openDeeplink(requireContext(), it, null) }
        }

        private fun CourseOverviewFragment.onDisclaimerClick(
            showDisclaimer: Boolean,
            model: GetOverviewModel.VideoDisclaimerModel?,
            view: View
        ) {
            // Does nothing unless the disclaimer is shown. Views info is added before duration
            // info, and whichever model is null is skipped, so the list holds 0 to 2 entries.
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

        private fun CourseOverviewFragment.onLiveCardCtaClick(card: BatchDetailsModel.LiveCard, view: View) {
            card.cta?.deeplink?.let { DeeplinkNavigator.openDeeplink(requireContext(), it, null) }
        }

        private fun CourseOverviewFragment.onCallCreatorClick(
            model: GetOverviewModel.OverViewModel,
            view: View
        ) {
            Logger.callNumber(
                requireContext(),
                model.overViewCourseModel?.createdBy?.phoneNumber
            )
        }

        private fun CourseOverviewFragment.onEditPermissionsClick(
            model: GetOverviewModel.OverViewModel,
            view: View
        ) {
            // Only a value of exactly 1 opens the screen in edit mode (selection mode 1). A null
            // metadata or any other value opens it read-only (mode 0).
            if (model.overViewCourseModel?.metadata?.canEditPermissions == 1) {
                model.overViewCourseModel?.details?.name?.run {
                    // The activity starts the screen, not the fragment, so result code 12323 goes
                    // to the host activity's onActivityResult. The `!!` throws if createdBy or
                    // sharedPermissions is null. Nothing opens when the course name is null.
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

        private fun CourseOverviewFragment.onValidityClick(view: View) {
            // bottomSheetDialog2 is shown right after the request is issued, not when it
            // completes.
            presenter.applyValidity(
                true, courseId,
                multipleValiditySelected = isYes(overviewModel?.overViewCourseModel?.multipleValiditySelected),
                position = -1,
                bundleId = overviewModel?.overViewCourseModel?.metadata?.bundleData?.bundleId
            )
            bottomSheetDialog2?.show()
        }

        private fun CourseOverviewFragment.onInfoClick(
            model: GetOverviewModel.OverViewModel,
            view: View
        ) {
            model.overViewCourseModel?.details?.name
            bottomSheetDialog?.show()
        }

        private fun CourseOverviewFragment.onPriceInfoClick(view: View) {
            bottomSheetDialog?.show()
        }

        private fun CourseOverviewFragment.onDismissValidityDialog(view: View) {
            bottomSheetDialog2?.dismiss()
        }

        private fun CourseOverviewFragment.onValidityInfoClick(view: View) {
            bottomSheetDialog?.show()
        }

        private fun CourseOverviewFragment.onEmiInfoClick(view: View) {
            bottomSheetDialog?.show()
        }

        private fun CourseOverviewFragment.onDismissInfoDialog(view: View) {
            bottomSheet?.dismiss()
        }

        private fun CourseOverviewFragment.onReceiptClick(
            model: GetOverviewModel.OverViewModel,
            view: View
        ) {
            // The receipt URL may be null when there is no payment summary. It is passed on
            // unchanged.
            downloadReceipt(model.overViewCourseModel?.paymentSummary?.receiptUrl)
        }

        private fun CourseOverviewFragment.onPaidInstallmentClick(
            model: GetOverviewModel.OverViewModel,
            view: View
        ) {
            model.overViewCourseModel?.installments?.run {
                // Nothing opens unless installments, the paid summary, its button and its deeplink
                // are all present.
                paidInstallmentSummary?.buttonModel?.deeplink?.let {
                    DeeplinkNavigator.openDeeplink(requireContext(), it, null)
                }
            }
        }

        private fun CourseOverviewFragment.onChatClick(
            position: Int,
            model: UserBaseModel?,
            view: View
        ) {
            if (isYes(position)) {
                openLoginRegistration()
            } else {
                // Chat opens only when both camera and storage permissions are granted. Otherwise
                // both are requested together under request code 1.
                if (hasPermission("android.permission.WRITE_EXTERNAL_STORAGE") &&
                    hasPermission("android.permission.CAMERA")
                ) {
                    val participant = DbParticipant()
                    // With a null model the participant keeps its default userId, and its name and
                    // image are null.
                    participant.name = model?.name
                    model?.let { participant.userId = it.id }
                    participant.imageUrl = model?.imageUrl
                    // The course id is passed as the conversation source id next to source 3.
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

        private fun CourseOverviewFragment.onToggleFreeContent(
            isAutoOpen: Boolean,
            properties: HashMap<String, Any>,
            view: View
        ) {
            if (binding.cvFreeContentContainer.visibility == View.VISIBLE) {
                // The visibility of cvFreeContentContainer is the only open/closed state. The
                // arrow animates from its current rotation, so a tap during a running animation
                // continues from there without a jump: 0f means collapsed and 180f means expanded.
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
                    // This listener is set again on every expand and replaces the earlier one, so
                    // the click still logs only once. tvViewContent is shown or hidden only when
                    // isAutoOpen is true.
                    binding.tvViewContent.setOnClickListener {
                        Analytics.logEvent(
                            "course_free_content_view",
                            properties, requireContext()
                        )
                        openContentActivity()
                    }
                }
            }
        }

        private fun CourseOverviewFragment.onDismissBottomSheet(view: View) {
            bottomSheetDialog?.dismiss()
        }

        private fun CourseOverviewFragment.onFreeContentViewClick(
            properties: HashMap<String, Any>,
            view: View
        ) {
            // Logs the same event name as the tvViewContent click, so both entry points count
            // together.
            Analytics.logEvent("course_free_content_view", properties, requireContext())
            openContentActivity()
        }

        private fun CourseOverviewFragment.onRefreshClick(view: View) {
            listener?.onRefresh()
        }

        private fun CourseOverviewFragment.onDismissShareDialog(view: View) {
            bottomSheetDialog?.dismiss()
        }
    }
}
