package app.course.overview

import analytics.Analytics
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.batch.overview.BatchDetailsModel
import co.classplus.app.data.model.videostore.content.ContentBaseModel
import co.classplus.app.data.model.videostore.overview.GetOverviewModel
import co.classplus.app.data.model.videostore.overview.live.UpcomingLiveModel
import co.classplus.app.ui.base.UiState
import co.classplus.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.classplus.app.ui.common.offline.manager.OfflineManager
import co.classplus.app.ui.common.videostore.batchdetail.ContentActivity
import co.jarvis.seth.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import contentlist.ContentPresenter
import core.BaseFragment
import core.LoadingState
import databinding.CouponSheetBinding
import dialogs.ConfirmationDialog
import dialogs.MessageDialog
import extensions.isYes
import rx.DisposableGroup
import upcominglive.LiveSheetAdapter
import upcominglive.UpcomingLiveAdapter
import app.enums.Constants
import app.enums.Logger
import app.enums.ShareHelperFactory
import util.TestAccessHelper
import java.util.HashMap
import java.util.Locale

class CourseOverviewFragment : BaseFragment(),
    CourseOverviewView,
    ContentPresenter.ContentPresenterCallback,
    CouponAdapter.LiveClassListener,
    AddressHelper.AddressListener,
    InstallmentAdapter.InstallmentListener,
    UpcomingLiveAdapter.UpcomingLiveListener,
    LiveSheetAdapter.SheetLiveListener,
    MultipleValidityAdapter.OfflineListener {

    lateinit var binding: CouponSheetBinding

    var overviewModel: GetOverviewModel.OverViewModel? = null
    var disposables: DisposableGroup? = null

    var listener: CourseOverviewListener? = null

    var bottomSheetDialog: BottomSheetDialog? = null

    var promotedValidityId: Int = -1

    var courseId = -1

    var selectedContent: ContentBaseModel? = null

    var batchName: String? = null

    val extraParams = HashMap<String, String>()

    var isLoading = false

    var bottomSheetBehavior: BottomSheetBehavior<*>? = null

    var offlineManager: OfflineManager? = null

    override fun onEditItem(upcomingLiveModel: UpcomingLiveModel, position: Int) {
        // The course id is attached as the entity id so the live-class screen can act on this
        // course, and the result returns under request code 104.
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
        // The sheet may already be gone, or the fragment detached, once the activity is started; a
        // dismiss failure is only printed.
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
     * Only the model in a SUCCESS state is used; the Boolean in the pair is ignored here. A
     * SUCCESS state with no data does nothing, and the loading spinner is stopped only on ERROR.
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

    fun shareCourse(name: String) {
        // This local map shadows the fragment's extraParams field. It holds Any values so the
        // course id can stay an Int.
        val extraParams = HashMap<String, Any>()
        extraParams["course_id"] = courseId
        extraParams["course_name"] = name.toString()
        getPurchaseStatus()?.let {
            extraParams["courseStatus"] = it
        }
        Analytics.logEvent(
            "course_share_click",
            extraParams,
            requireContext(),
        )
        // Sharing, like copying below, only happens when batchName is non-empty. The analytics
        // event is still sent when it is empty.
        if (!TextUtils.isEmpty(batchName)) {
            ShareHelperFactory.create().share(
                isLoading,
                name,
                batchName,
                requireContext(),
            )
        }
    }

    /**
     * The presenter is told first, then the id is kept as the promoted validity for later use in
     * the fragment.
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

    fun copyLinkToClipboard() {
        if (!TextUtils.isEmpty(batchName)) {
            Logger.copyText(requireContext(), batchName)
            showToast(getString(R.string.copied_to_clipboard))
        }
    }

    fun openContentActivity() {
        val intent = Intent(requireContext(), ContentActivity::class.java)
        intent.putExtra(PARAM_COURSE_NAME, binding.courseNameText.text)
        intent.putExtra(PARAM_COURSE_ID, courseId)
        // A folder id of -1 and the free-content flag of 1 open the content screen at its top
        // level, showing free items. The amount is null when no listener is set.
        intent.putExtra("PARAM_FOLDER_ID", -1)
        intent.putExtra("PARAM_IS_FREE_CONTENT", 1)
        intent.putExtra("PARAM_AMOUNT", listener?.getPrice())
        startActivity(intent)
    }

    fun showBuyBottomSheet(liveCard: BatchDetailsModel.LiveCard) {
        // A fresh dialog is built each call and is not stored in the bottomSheetDialog field, so
        // only the click handlers below can close it.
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
        // Only showRechargeButton == 1 shows the second button; any other value leaves a single OK
        // button, still wired to the recharge handler.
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
            onBottomSheetDismissClick(bottomSheetDialog, it)
        }
        buyBtn.setOnClickListener {
            onRechargeClick(liveCard, this, bottomSheetDialog, it)
        }
        bottomSheetDialog.setContentView(sheetView)
        bottomSheetDialog.show()
    }

    fun trackCourseEvent(eventName: String) {
        try {
            val map = java.util.HashMap<String, Any>()
            overviewModel?.overViewCourseModel?.details?.name?.let {
                map["course_name"] = it
            }
            // -1 is the unset default of courseId, so the id is only sent once a real one is set.
            if (courseId != -1) {
                map["course_id"] = courseId
            }
            map["screen_name"] = "store"

            var categoryName = ""

            // The names are joined with ", " and nothing follows the last one, so ["A", "B"] gives
            // "A, B". A null or empty list leaves the value as "".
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

            Analytics.logEvent(eventName, map, requireContext())
        } catch (e: Exception) {
            Logger.logError(e)
        }
    }

    override fun onDownloadClick(contentBaseModel: ContentBaseModel, isDownloading: Boolean) {
        // The application-wide download settings are written before any branch runs, so they hold
        // even when the user is only asked to cancel. securedDownloads falls back to -1 when the
        // content carries no value.
        val renderersFactory =
            (activity?.application as ClassplusApplication).renderersFactory(true)
        (classplusApplication as ClassplusApplication).securedDownloads =
            contentBaseModel.securedDownloads ?: -1
        (classplusApplication as ClassplusApplication).downloadMode = 2
        val id = contentBaseModel.id
        // While a download is in progress, a tap only asks for confirmation; the cancel itself is
        // left to DownloadCancelListener.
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
            // The branches are tried in order and at most one runs, keyed on whether the offline
            // manager already holds the file and on the presenter's stored status for this id. A
            // null offlineManager skips the first three branches, and the last one then only
            // queues the item.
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
                // The file is already on disk, so only the queue entry is written, with status set
                // to 3, and no new download is started.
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

    fun getPurchaseStatus(): String? {
        val metadata = overviewModel?.overViewCourseModel?.metadata
        var courseStatus: String? = null
        // Owners only get a status when metadata exists and isOwn is 0; otherwise the result stays
        // null and callers leave the analytics key out. Non-owners with no metadata count as not
        // purchased.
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

    fun startContent(contentBaseModel: ContentBaseModel, isForRefresh: Boolean) {
        // Tests of the TESTBOOK category, or any refresh, go through the purchase check. When a
        // purchase is needed, TestAccessHelper decides through the callback, and the test is not
        // opened here.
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
            // totalAttempts of -1 skips the attempt-count rule: the test opens if no marks are
            // recorded, otherwise its stats open.
            if (contentBaseModel.totalAttempts == -1) {
                if (contentBaseModel.scoredMarks == null) openTest(contentBaseModel) else openTestStats(
                    contentBaseModel
                )
                return
            }
            // Fewer remaining attempts than the total means at least one attempt was made. Owners
            // still open the test, and everyone else sees stats.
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
        // state right away. liked is written but isLiked is read, so the two must agree in the
        // model.
        reloadData()
        overviewModel?.overViewCourseModel?.metadata?.liked = liked
        overviewModel?.overViewCourseModel?.metadata?.let {
            if (it.isLiked == 1) {
                binding.likeText.text = getString(R.string.unlike_course)
                binding.likeText.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.colorSecondaryText
                    )
                )
                binding.likeLayout.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_gray_r5)
            } else {
                binding.likeText.text = getString(R.string.like_course)
                binding.likeText.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.green_wp
                    )
                )
                binding.likeLayout.setBackgroundResource(R.drawable.shape_rectangle_filled_white_outline_green_r5)
            }
        }
    }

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
        // These dialogs cannot be cancelled by back or by touching outside, so the user must press
        // a button.
        dialog.setCancelable(false)
        if (!dialog.isShowing) dialog.show()
    }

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
                    // The options sheet and primary dialog are closed before the delete is sent. A
                    // missing live-class id is passed as -1.
                    getOptionsSheet(this@CourseOverviewFragment)?.cancel()
                    getPrimaryDialog(this@CourseOverviewFragment)?.cancel()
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

    companion object {

        private const val PARAM_COURSE_ID = "PARAM_COURSE_ID"
        private const val PARAM_COURSE_NAME = "PARAM_COURSE_NAME"

        /**
         * Only the course id and name go into the arguments. isFreeCourse is accepted but not
         * stored.
         */
        fun newInstance(
            courseId: Int,
            isFreeCourse: Boolean,
            courseName: String
        ): CourseOverviewFragment {
            val args = Bundle()
            args.putInt(PARAM_COURSE_ID, courseId)
            args.putString(PARAM_COURSE_NAME, courseName)
            val fragment = CourseOverviewFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
