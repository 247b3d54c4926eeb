/*
 * Shows one batch's details screen: the batch summary, timings, students, faculties, attendance,
 * announcements, two live-class cards and a scoreboard card, with role-based actions. The factory
 * methods put the batch and the role into the arguments. setUp reads them, draws the argument copy
 * at once, wires clicks and starts observing the view model. loadData and later refreshes fetch
 * fresh details, and each response is rebound through bindBatch or onBatchLoaded. Navigation and
 * archive state are delegated to the host through BatchDetailsListener. The refreshOnResume flag
 * and event-bus messages trigger refetches after the user returns from other screens or after the
 * batch changes elsewhere.
 */
package app.batch.timing

import analytics.Analytics
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.base.StudentBaseModel
import co.classplus.app.data.model.batch.list.BatchCoownerSettings
import co.classplus.app.data.model.batch.list.BatchList
import co.classplus.app.data.model.batch.overview.Timing
import co.classplus.app.data.model.batch.settings.BatchOwner
import co.classplus.app.data.model.common.deeplink.DeeplinkModel
import co.classplus.app.data.model.common.deeplink.ParamList
import co.classplus.app.data.model.days.Day
import co.classplus.app.data.model.wellenia.CTAModel
import co.classplus.app.data.model.liveClasses.CreditsExhaustedMessage
import co.classplus.app.data.model.liveClasses.CreditsExhaustedPrompt
import co.classplus.app.data.model.notices.history.NoticeHistory
import co.classplus.app.data.model.notices.history.NoticeHistoryItem
import co.classplus.app.data.model.peerchallenge.ScoreBoardCard
import co.classplus.app.data.model.peerchallenge.ScoreBoardSummary
import co.classplus.app.ui.common.liveClasses.AgoraLiveClassesActivity
import co.classplus.app.ui.tutor.batchdetails.settings.coownerdetails.CownerDetailsActivity
import co.classplus.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity
import co.jarvis.seth.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import base.BaseFragment
import core.LoadingState
import credits.CreditsWarningHelper
import co.jarvis.seth.databinding.BatchDetailsBinding
import decoration.SpaceItemDecoration
import dialogs.ConfirmDialog
import events.BatchCodeUpdatedEvent
import events.BatchUpdatedEvent
import utils.isNotEmpty
import utils.isYes
import utils.toVisibleOrGone
import io.reactivex.disposables.Disposable
import java.util.Calendar
import liveclass.LiveCardHelper
import app.enums.Constants
import app.enums.DateUtils2
import app.enums.DeeplinkNavigator
import app.enums.ImageLoader
import app.enums.Logger
import utils.ShareHelper

/**
 * Must be attached to a context that implements BatchDetailsListener. Build it through
 * newStudentInstance or newTutorInstance, because setUp reads its batch, role, timings and
 * settings only from those argument keys.
 */
class BatchDetailsFragment : BaseFragment() {

    /**
     * Assigned in onCreateView. Every binding access in setUp, the observers and the click
     * handlers relies on that having run first.
     */
    private lateinit var binding: BatchDetailsBinding
    /**
     * Created in onCreateView after injection and scoped to this fragment, so it outlives view
     * recreation while the view-bound observers are re-registered.
     */
    private lateinit var viewModel: BatchDetailsViewModel

    /**
     * Event-bus subscription made in subscribeToEvents. It is kept here so that it can be
     * disposed.
     */
    private var subscription: Disposable? = null
    /**
     * Starts as the argument copy. setBatch replaces it on every bindBatch, and
     * BatchCodeUpdatedEvent patches its batchCode. All fetches and permission checks read the
     * latest value.
     */
    private var batch: BatchList? = null
    /**
     * Stays 0 until a bound batch has a non-null currentStudentsCount. While it is 0, a
     * non-student's join clicks and the attendance action take their no-students branch.
     */
    private var studentsCount = 0
    /**
     * Read from the arguments only for tutors, or set later through setCoownerSettings. When it is
     * null, the permission helpers grant access only to the batch owner.
     */
    private var coownerSettings: BatchCoownerSettings? = null

    /**
     * The host, set in onAttach and cleared in onDestroy. Because every use goes through ?., calls
     * made after onDestroy do nothing, and checks such as == true evaluate to false.
     */
    private var listener: BatchDetailsListener? = null
    /**
     * Filled from the arguments only for the student role. bindBatchInfo passes it to bindTimings
     * when userType is STUDENT.
     */
    private var timings: ArrayList<Timing>? = null
    /**
     * Read from the arguments. TUTOR selects fetchTutorBatchDetails; any other value, including
     * null, selects the student fetch.
     */
    private var userType: Constants.UserRole? = null
    /**
     * The newest announcement wrapped by bindAnnouncements. downloadNotice hands it to the host,
     * and it stays null until a non-empty announcement list is bound.
     */
    private var noticeItem : NoticeHistoryItem? = null
    /**
     * Set just before leaving for a live-class or deeplink screen. onResume then refreshes the
     * batch once and clears the flag, so later resumes do not refetch.
     */
    private var refreshOnResume = false

    companion object {
        val TAG: String = BatchDetailsFragment::class.java.simpleName

        /**
         * Student variant: it passes timings directly because the student fetch path is not relied
         * on for them, and it passes no co-owner settings, so only owner checks apply.
         */
        fun newStudentInstance(batch: BatchList?, timings: ArrayList<Timing>?): BatchDetailsFragment {
            return BatchDetailsFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("param_batch_details", batch)
                    putParcelableArrayList("param_timings", timings)
                    putSerializable("param_user_type", Constants.UserRole.STUDENT)
                }
            }
        }

        /**
         * Tutor variant: it passes co-owner settings but no timings. The timings come from the
         * batch bound in bindBatch.
         */
        fun newTutorInstance(batch: BatchList? , settings : BatchCoownerSettings?): BatchDetailsFragment {
            return BatchDetailsFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("param_batch_details", batch)
                    putParcelable("param_coowner_settings", settings)
                    putSerializable("param_user_type", Constants.UserRole.TUTOR)
                }
            }
        }
    }

    /**
     * Callbacks the host supplies. isBatchArchived and canPerformAction gate most actions here,
     * and the open* calls move navigation out of the fragment.
     */
    interface BatchDetailsListener {
        fun setArchived(isArchive : Boolean)
        fun onOverviewCreated()
        fun updateTimings(days : ArrayList<Day>, emptyTiming : Boolean)
        fun openEditBatch(type : Int , isArchive : Boolean)
        fun isBatchArchived(): Boolean
        fun openAnnouncements()
        fun canPerformAction() : Boolean
        fun openTimings()
        fun openMarkAttendance()
        fun openAddStudents()
        fun downloadAttachment(noticeItem: NoticeHistoryItem?)
        fun openStudents(showJoinRequests: Boolean)
        fun openFaculties()
    }

    /**
     * Fails fast with a RuntimeException when the host does not implement the listener, instead of
     * silently ignoring every action.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = if (context is BatchDetailsListener) {
            context
        } else {
            throw RuntimeException("$context must implement BatchDetailsListener")
        }
    }

    /**
     * Order matters: the binding is inflated, then injection and root binding run, and only then
     * is the view model built from vmFactory, so the factory is in place before it is read.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = BatchDetailsBinding.inflate(inflater, container, false)
        val root = binding.root
        injectAndBind(root)
        viewModel = ViewModelProvider(this, vmFactory).get(BatchDetailsViewModel::class.java)
        return root
    }

    /**
     * Disposes the bus subscription so events stop triggering refreshes. It also drops the host
     * reference, which turns later listener calls into no-ops.
     */
    override fun onDestroy() {
        if (subscription != null && !subscription!!.isDisposed) subscription!!.dispose()
        listener = null
        super.onDestroy()
    }

    /**
     * Consumes refreshOnResume so that a single return from a launched screen triggers a single
     * refetch.
     */
    override fun onResume() {
        super.onResume()

        if(refreshOnResume) {
            refreshBatch()
            refreshOnResume = false
        }
    }

    /**
     * Runs the component injection before bindRootView, and onCreateView calls it before the
     * ViewModelProvider line.
     */
    private fun injectAndBind(root: View) {
        getFragmentComponent().inject(this)
        bindRootView(root as ViewGroup)
    }


    /**
     * Runs with each new view. Arguments are read before any binding, the argument batch is drawn
     * before any fetch result arrives, and observers are attached last among the wiring steps.
     */
    override fun setUp(rootView: View) {
        // Students and parents get no edit controls for the batch or its timings.
        if(viewModel.isStudent() || viewModel.isParent()) {
            binding.ivEditBatch.visibility = View.GONE
            binding.tvEditTimings.visibility = View.GONE
        }

        // Horizontal list of timing items, with item spacing taken from a dimension resource.
        binding.rvTimings.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        binding.rvTimings.addItemDecoration(SpaceItemDecoration(requireContext().resources.getDimension(R.dimen.ayp_16dp).toInt(), 0))

        // Argument keys match those written by the companion factory methods. A missing key leaves
        // the field null.
        batch = requireArguments().getParcelable("param_batch_details")
        userType = requireArguments().getSerializable("param_user_type") as Constants.UserRole?
        if(userType == Constants.UserRole.TUTOR) coownerSettings = requireArguments().getParcelable("param_coowner_settings")
        else {
            // Non-tutors read their timings from the arguments, because newStudentInstance is
            // where they are supplied.
            timings = requireArguments().getParcelableArrayList("param_timings")
            // Non-tutors lose the attendance, students, faculty and manage sections and the share
            // icon.
            hideSections()
        }

        // First draw of the summary from the argument batch. bindBatch below calls bindBatchInfo
        // again with the same data.
        bindBatchInfo()

        binding.swipeRefreshLayout.setOnRefreshListener { onRefresh() }

        // Tells the host the overview exists, before any batch data is bound.
        listener?.onOverviewCreated()
        updateShareIcon()
        // Binds the argument batch right away so the screen is populated before loadData's fetch
        // returns.
        bindBatch(batch)
        // Registers bus listeners. An earlier registration from a previous view is disposed
        // inside.
        subscribeToEvents()

        // Both attendance controls share one handler, which branches on archive state and student
        // count.
        binding.tvMarkAttendance.setOnClickListener { onAttendanceAction() }
        binding.tvAttendanceAction.setOnClickListener { onAttendanceAction() }
        binding.layoutAnnouncement.ivDownload.setOnClickListener { downloadNotice() }
        binding.ivEditBatch.setOnClickListener {
            Analytics.track("batch_details_edit_icon_click", buildAnalyticsParams(), requireContext())
            editBatch()
        }
        binding.tvEditTimings.setOnClickListener { editTimings() }
        binding.ivEditTimings.setOnClickListener { editTimings() }
        binding.llAddFaculty.setOnClickListener { addFaculty() }
        binding.llAddStudents.setOnClickListener { addStudents() }
        binding.tvViewTimings.setOnClickListener { openBatchSettings() }
        binding.ivShare.setOnClickListener { shareOnWhatsapp() }
        binding.tvViewAllAnnouncements.setOnClickListener { openAllAnnouncements() }
        // Observers are attached after the click wiring; responses rebind through bindBatch or
        // onBatchLoaded.
        observeViewModel()

        // Offline class mode swaps the timing labels and shows an extra info row.
        if(viewModel.isOfflineClassMode()){
            binding.tvEditTimings.text =  getString(R.string.edit_class_timings)
            binding.tvTimingsTitle.text = getString(R.string.offline_class)
        } else {
            binding.tvEditTimings.text =  getString(R.string.edit_batch_timings)
            binding.tvTimingsTitle.text = getString(R.string.batch_timings)
        }
        binding.llOfflineInfo.visibility = toVisibleOrGone(viewModel.isOfflineClassMode())
    }

    /**
     * The tutor fetch accepts a null code, while the student fetch is skipped when the batch or
     * its code is null. Setting isLoaded records that the first load has run.
     */
    override fun loadData() {
        if (userType == Constants.UserRole.TUTOR) {
            viewModel.fetchTutorBatchDetails(batch?.batchCode)
        } else {
            batch?.batchCode?.let { viewModel.fetchStudentBatchDetails(it) }
        }
        isLoaded = true
    }

    /**
     * The swipe gesture has already turned the indicator on, so the not-refreshing check is false
     * here and the role-matching fetch runs.
     */
    private fun onRefresh() {
        if (!isNotRefreshing()) {
            if (userType == Constants.UserRole.TUTOR) viewModel.fetchTutorBatchDetails(batch?.batchCode)
            else viewModel.fetchStudentBatchDetails(batch?.batchCode)
        }
    }

    /**
     * All observers are bound to the view's lifecycle, so a view made again observes once, and
     * share one loading indicator, so overlapping requests can hide it early.
     */
    private fun observeViewModel() {
        // Full batch details: a successful response goes through bindBatch, which replaces the
        // batch field and redraws every section.
        viewModel.getBatchDetailsLiveData().observe(viewLifecycleOwner) { response ->
            when (response.status) {
                LoadingState.LOADING -> showLoading()

                LoadingState.SUCCESS -> {
                    hideLoading()
                    response.data?.let {
                        bindBatch(it)
                    }
                }

                LoadingState.ERROR -> {
                    hideLoading()
                }

                else -> {}
            }
        }

        // Card data only: a successful response updates the announcements, live cards and
        // scoreboard through onBatchLoaded, without replacing the batch field or studentsCount.
        viewModel.getBatchCardsLiveData().observe(viewLifecycleOwner) { response ->
            when (response.status) {
                LoadingState.LOADING -> showLoading()

                LoadingState.SUCCESS -> {
                    hideLoading()
                    response.data?.let {
                        onBatchLoaded(it)
                    }
                }

                LoadingState.ERROR -> {
                    hideLoading()
                }

                else -> {}
            }
        }

        // A successful deletion of the first live card's session refetches the batch, so the card
        // reflects the removal.
        viewModel.getDeleteLiveSessionLiveData().observe(viewLifecycleOwner) { response ->
            when (response.status) {
                LoadingState.LOADING -> showLoading()

                LoadingState.SUCCESS -> {
                    hideLoading()
                    showToast(R.string.delete_success)
                    refreshBatch()
                }

                LoadingState.ERROR -> {
                    hideLoading()
                }

                else -> {}
            }
        }

        // The same handling for the second live card's session deletion.
        viewModel.getDeleteZoomSessionLiveData().observe(viewLifecycleOwner) { response ->
            when (response.status) {
                LoadingState.LOADING -> showLoading()

                LoadingState.SUCCESS -> {
                    hideLoading()
                    showToast(R.string.delete_success)
                    refreshBatch()
                }

                LoadingState.ERROR -> {
                    hideLoading()
                }

                else -> {}
            }
        }

        // The response payload says which way the archive flag moved and selects the toast. The
        // batch is refetched either way, so the archived banner and controls update.
        viewModel.getArchiveLiveData().observe(viewLifecycleOwner) { response ->
            when (response.status) {
                LoadingState.LOADING -> showLoading()

                LoadingState.SUCCESS -> {
                    hideLoading()
                    response.data?.let {
                        if (it.isYes()) {
                            showToast(R.string.batch_archived)
                        } else {
                            showToast(R.string.batch_unarchived)
                        }
                    }
                    refreshBatch()
                }

                LoadingState.ERROR -> {
                    hideLoading()
                }

                else -> {}
            }
        }
    }

    /**
     * Partial rebind: the view model gets the new details, but the batch field and studentsCount
     * keep their earlier values.
     */
    fun onBatchLoaded(batchDetails: BatchList) {
        viewModel.setBatchDetails(batchDetails)
        bindAnnouncements(batchDetails.announcements)
        bindLiveCard(batchDetails.liveCard)
        bindZoomLiveCard(batchDetails.zoomLiveCard)

        //show scoreboard card
        bindScoreboard(batchDetails.scoreboardSummary)
    }

    /**
     * A null summary hides both the title and the card. A summary without a card shows the title
     * but leaves the card's contents as they were.
     */
    private fun bindScoreboard(summary: ScoreBoardSummary?){
        if(summary != null) {
            binding.tvScoreboardTitle.visibility = View.VISIBLE
            binding.layoutScoreboard.llRoot.visibility = View.VISIBLE

            binding.tvScoreboardTitle.text = summary.title
            val scoreboardCard = summary.scoreboardCard
            if(scoreboardCard != null){
                // Each image call passes a local drawable as the third argument alongside the
                // possibly-null icon URL.
                ImageLoader.loadImage(binding.layoutScoreboard.ivInfoIcon, scoreboardCard.info?.icon, ContextCompat.getDrawable(requireContext(), R.drawable.ic_rank))
                binding.layoutScoreboard.tvInfoSubHeading.text = scoreboardCard.info?.subHeading
                binding.layoutScoreboard.tvInfoHeading.text = scoreboardCard.info?.heading

                ImageLoader.loadImage(binding.layoutScoreboard.ivInfoTwoIcon, scoreboardCard.info2?.icon, ContextCompat.getDrawable(requireContext(), R.drawable.ic_price_cut))
                binding.layoutScoreboard.tvInfoTwoSubHeading.text = scoreboardCard.info2?.subHeading
                binding.layoutScoreboard.tvInfoTwoText.text = scoreboardCard.info2?.heading

                ImageLoader.loadImage(binding.layoutScoreboard.ivBackground, scoreboardCard.backgroundUrl, null)
                binding.layoutScoreboard.tvCta.text = scoreboardCard.cta?.text
                // The third argument is the color used alongside the server-supplied text color.
                ImageLoader.setTextColor(binding.layoutScoreboard.tvCta, scoreboardCard.cta?.textColor, "#009AE0")
                binding.layoutScoreboard.tvCta.setOnClickListener {
                    onScoreboardCtaClick(scoreboardCard)
                }

                // The footer row shows only when the card has a footer, and its click opens the
                // footer's deeplink.
                scoreboardCard.footer?.let {
                    binding.layoutScoreboard.llFooter.visibility = View.VISIBLE
                    ImageLoader.loadImage(binding.layoutScoreboard.ivFooterLeft, it.leftIcon, ContextCompat.getDrawable(requireContext(), R.drawable.ic_win_points))
                    ImageLoader.loadImage(binding.layoutScoreboard.ivFooterRight, it.rightIcon, ContextCompat.getDrawable(requireContext(), R.drawable.ic_navigate_next_black))

                    binding.layoutScoreboard.tvFooterText.text = it.text
                    ImageLoader.setTextColor(binding.layoutScoreboard.tvFooterText, it.textColor, "#000000")

                    binding.layoutScoreboard.llFooter.setOnClickListener {
                        onScoreboardFooterClick(scoreboardCard)
                    }

                } ?: run { binding.layoutScoreboard.llFooter.visibility = View.GONE }

            }

        } else {
            binding.tvScoreboardTitle.visibility = View.GONE
            binding.layoutScoreboard.llRoot.visibility = View.GONE
        }

    }

    /**
     * Navigates only when the card's call to action carries a deeplink; otherwise the tap does
     * nothing.
     */
    private fun onScoreboardCtaClick(scoreboardCard: ScoreBoardCard) {
        if (scoreboardCard.cta?.deeplink != null) {
            scoreboardCard.cta?.deeplink?.let {
                DeeplinkNavigator.navigate(requireContext(), it, null)
            }
        }
    }

    /**
     * Same rule for the footer: no deeplink, no navigation.
     */
    private fun onScoreboardFooterClick(scoreboardCard: ScoreBoardCard) {
        if (scoreboardCard.footer?.deeplink != null) {
            DeeplinkNavigator.navigate(requireContext(), scoreboardCard.footer?.deeplink!!, null)
        }
    }

    /**
     * Redraws the first live card from scratch on each call. A fresh add-students dialog is
     * created every time and handed to the join click, which shows it when a non-student taps with
     * no students in the batch.
     */
    @SuppressLint("Range")
    private fun bindLiveCard(liveCard: BatchList.LiveCard?) {
        // The positive button sends the user to the host's add-students flow. The negative button
        // does nothing.
        val confirmationDialog = ConfirmDialog(
            requireContext(),
            4,
            R.drawable.ic_delete_dialog,
            getString(R.string.no_students_added),
            getString(R.string.there_are_no_students_in_batch),
            getString(R.string.add_students),
            object: ConfirmDialog.Callback {
                override fun onPositiveClick(position: Int) {
                    listener?.openAddStudents()
                }

                override fun onNegativeClick(position: Int) {

                }
            },
            true,
            getString(R.string.cancel_caps),
            true
        )

        liveCard?.apply {
            binding.llLiveStream.llRoot.visibility = View.VISIBLE
            if (isNotEmpty(imageUrl)) {
                binding.llLiveStream.ivLiveImage.visibility = View.VISIBLE
                ImageLoader.loadImage(binding.llLiveStream.ivLiveImage, imageUrl, ContextCompat.getDrawable(requireContext(), R.drawable.ic_go_live))
            } else binding.llLiveStream.ivLiveImage.visibility = View.GONE

            // The text1/text2/scheduledTime trio takes precedence over the plain text. Students
            // see them composed by formatScheduledText, and other roles see text1 alone or an
            // empty string.
            if(text1 != null || text2 != null || scheduledTime != null) {
                binding.llLiveStream.tvLiveText.visibility = View.VISIBLE
                if(viewModel.isStudent()){

                    binding.llLiveStream.tvLiveText.text = formatScheduledText(text1, scheduledTime, text2)

                } else
                    binding.llLiveStream.tvLiveText.text = text1?:""
            } else if (text != null) {
                binding.llLiveStream.tvLiveText.visibility = View.VISIBLE
                binding.llLiveStream.tvLiveText.text = text
            } else binding.llLiveStream.tvLiveText.visibility = View.GONE

            // The credits warning belongs to this card only; a null message hides it.
            updateCreditsWarning(creditsExhaustedMessage)

            binding.llLiveStream.ivOptions.visibility = if (canEdit.isYes()) View.VISIBLE
            else View.GONE

            // The secondary line is shown only to tutors, and only when text2 is not empty.
            if (isNotEmpty(text2) && viewModel.isTutor()) {
                binding.llLiveStream.tvSubText.visibility = View.VISIBLE
                binding.llLiveStream.tvSubText.text = text2
            } else binding.llLiveStream.tvSubText.visibility = View.GONE

            // A card without a CTA hides the button. With a CTA the click is wired even when its
            // text is empty, but the button is made visible only when the text is present.
            if(cta != null){
                if(isNotEmpty(cta.text)) {
                    binding.llLiveStream.tvCta.visibility = View.VISIBLE
                    binding.llLiveStream.tvCta.text = cta.text
                    // Switches the call to action once the scheduled start time is reached
                    if(cta.deeplink != null && cta.deeplink?.screen == "AGORA_SCHEDULED")
                        // paramOne is read as epoch milliseconds. For example, if paramOne is
                        // 60000 ms ahead of now, the swap runs after 60000 ms; a time already past
                        // gives a 1 ms delay; a non-numeric value schedules nothing. A paramList
                        // that fails to parse jumps to the catch, so no swap is scheduled.
                        try {
                            val deeplinkParam =
                                Gson().fromJson(cta.deeplink?.paramList, ParamList::class.java)
                            val currTime = Calendar.getInstance().timeInMillis
                            val epochTime = cta.deeplink?.paramOne?.toLongOrNull()
                            val timeDiff = epochTime?.let { it - currTime }
                            if (timeDiff != null) {
                                val delay = if (timeDiff < 0L) 1L else timeDiff
                                Handler().postDelayed({
                                    startLiveCountdown()
                                }, delay)
                            }

                        } catch (e: Exception) {
                            Logger.logError(e)
                        }
                }
                // The click runs onLiveCardJoinClick with this card and the dialog built above.
                binding.llLiveStream.tvCta.setOnClickListener { onLiveCardJoinClick(this, confirmationDialog) }
            }else binding.llLiveStream.tvCta.visibility = View.GONE



            // Emblem precedence: with both epochs the text is a time-only range; with exactly one
            // it is a date-and-time range; otherwise the plain text is used; otherwise the label
            // is hidden. The icon is independent of the text.
            if (emblem != null) {
                binding.llLiveStream.tvEmblem.visibility = View.VISIBLE
                if(emblem.startDateEpoch != null && emblem.endDateEpoch != null){
                    binding.llLiveStream.tvEmblem.text = formatEpochRange(emblem.startDateEpoch, emblem.endDateEpoch, DateUtils2.FORMAT_TIME)
                }else if(emblem.startDateEpoch != null || emblem.endDateEpoch != null){
                    binding.llLiveStream.tvEmblem.text = formatDateRange(emblem.startDateEpoch, emblem.endDateEpoch)
                } else if (emblem.text != null)
                    binding.llLiveStream.tvEmblem.text =  emblem.text
                else binding.llLiveStream.tvEmblem.visibility = View.GONE
                if(isNotEmpty(emblem.iconUrl)) {
                    binding.llLiveStream.ivEmblemIcon.visibility = View.VISIBLE
                    ImageLoader.loadImage(binding.llLiveStream.ivEmblemIcon, emblem.iconUrl, R.drawable.ic_clock_time_colorsecondarytext)
                }
                else binding.llLiveStream.ivEmblemIcon.visibility = View.GONE
            } else {
                binding.llLiveStream.tvEmblem.visibility = View.GONE
                binding.llLiveStream.ivEmblemIcon.visibility = View.GONE
            }

            // The second emblem needs non-empty text. An unparseable background color is logged,
            // and the background keeps its existing tint.
            if(emblem2 != null && isNotEmpty(emblem2.text)) {
                binding.llLiveStream.llEmblemTwo.visibility = View.VISIBLE
                binding.llLiveStream.tvEmblemTwo.text = emblem2.text
                ImageLoader.setTextColor(binding.llLiveStream.tvEmblemTwo, emblem2.color, "#FFFFFF")
                try {
                    ImageLoader.tintDrawable(binding.llLiveStream.llEmblemTwo.background, Color.parseColor(emblem2.bgColor)) }
                catch (e:Exception){
                    Logger.logError(e)
                }

            } else {
                binding.llLiveStream.llEmblemTwo.visibility = View.GONE
            }

            // The emblem row appears when the card is editable or has a second emblem at all, even
            // one whose text was empty.
            binding.llLiveStream.llEmblemRow.visibility = if(canEdit.isYes() || emblem2 != null ) {
                View.VISIBLE
            } else View.GONE

            // This assignment comes after the canEdit-only one above, so the options icon ends up
            // visible when any of edit, delete or start-new is allowed.
            binding.llLiveStream.ivOptions.visibility = if(canEdit.isYes() || canDelete.isYes() || canStartnew.isYes()) {
                View.VISIBLE
            } else View.GONE


            // The options icon opens the bottom-sheet menu, whose entries follow the same three
            // flags.
            binding.llLiveStream.ivOptions.setOnClickListener { showLiveCardMenu(this) }

        } ?: run { binding.llLiveStream.llRoot.visibility = View.GONE }
    }

    /**
     * Branches in order: a non-student with no students gets the add-students dialog, or a toast
     * without student permission; with the new live stack flag at 1 the CTA is handled directly;
     * an eligible card handles its CTA; otherwise the not-eligible dialog is shown.
     */
    private fun onLiveCardJoinClick(liveCard: BatchList.LiveCard, confirmationDialog: ConfirmDialog) {
        if (viewModel.isTutor()) {
            Analytics.track("batch_details_go_live_click", buildAnalyticsParams(), requireContext())
        }
        if (!viewModel.isStudent() && studentsCount <= 0) {
            if (hasStudentPermission()) {
                if (!confirmationDialog.isShowing) confirmationDialog.show()
            } else {
                showToast(getString(R.string.please_add_student_to_batch_frist))
            }
        } else if (viewModel.getDataManager().getNewLiveStackFlag() == 1) {
            handleCta(liveCard.cta, liveCard.creditsExhaustedMessage)
        } else if (liveCard.isLiveClassEligible == 1) {
            if (liveCard.cta != null && liveCard.cta.deeplink != null) {
                if (liveCard.cta.isExistingSession().isYes()) {
                    // For an existing session, the deeplink's paramThree is set to the string form
                    // of that flag before the CTA is handled.
                    liveCard.cta.deeplink?.paramThree = liveCard.cta.isExistingSession().toString()
                }
                handleCta(liveCard.cta, liveCard.creditsExhaustedMessage)
            }
        } else {
            LiveCardHelper.showNotEligibleDialog(liveCard, requireContext(), layoutInflater)
        }
    }

    /**
     * Runs from the delayed post in bindLiveCard. It relabels the first card's CTA and text for
     * students or tutors, and any other role only gets the views made visible.
     */
    private fun startLiveCountdown() {
        binding.llLiveStream.tvCta.visibility = View.VISIBLE
        binding.llLiveStream.tvLiveText.visibility = View.VISIBLE
        if (viewModel.isStudent()) {
            binding.llLiveStream.tvCta.setText(R.string.join_now_caps)
            binding.llLiveStream.tvLiveText.setText(R.string.click_on_join_now)
        } else if (viewModel.isTutor()) {
            binding.llLiveStream.tvCta.setText(R.string.go_live_caps)
            binding.llLiveStream.tvLiveText.setText(R.string.click_on_go_live)
        }
    }

    /**
     * Mirrors bindLiveCard for the second live card (llZoomLive). The differences are that it has
     * no countdown swap and no credits warning, the whole card is clickable, and the CTA is wired
     * to onZoomCardJoinClick.
     */
    @SuppressLint("Range")
    private fun bindZoomLiveCard(liveCard: BatchList.LiveCard?) {
        val confirmationDialog = ConfirmDialog(
            requireContext(),
            4,
            R.drawable.ic_delete_dialog,
            getString(R.string.no_students_added),
            getString(R.string.there_are_no_students_in_batch),
            getString(R.string.add_students),
            object: ConfirmDialog.Callback {
                override fun onPositiveClick(position: Int) {
                    listener?.openAddStudents()
                }

                override fun onNegativeClick(position: Int) {

                }
            },
            true,
            getString(R.string.cancel_caps),
            true
        )

        binding.llZoomLive.apply {
            liveCard?.apply {
                llRoot.visibility = View.VISIBLE
                if (isNotEmpty(imageUrl)) {
                    ivLiveImage.visibility = View.VISIBLE
                    ImageLoader.loadImage(ivLiveImage, imageUrl, ContextCompat.getDrawable(requireContext(), R.drawable.ic_go_live))
                } else ivLiveImage.visibility = View.GONE

                if(text1 != null || text2 != null || scheduledTime != null) {
                    tvLiveText.visibility = View.VISIBLE
                    if(viewModel.isStudent()){

                        tvLiveText.text = formatScheduledText(text1, scheduledTime, text2)

                    } else
                        tvLiveText.text = text1?:""
                } else if (text != null) {
                    tvLiveText.visibility = View.VISIBLE
                    tvLiveText.text = text
                } else tvLiveText.visibility = View.GONE

                // Provisional: the options visibility is set again below from all three permission
                // flags.
                ivOptions.visibility = toVisibleOrGone(canEdit.isYes())

                if (isNotEmpty(text2) && viewModel.isTutor()) {
                    binding.llZoomLive.tvSubText.visibility = View.VISIBLE
                    binding.llZoomLive.tvSubText.text = text2
                } else binding.llZoomLive.tvSubText.visibility = View.GONE

                // As in the first card, the click is wired even when the CTA text is empty.
                if(cta != null){
                    if(isNotEmpty(cta.text)) {
                        tvCta.visibility = View.VISIBLE
                        tvCta.text = cta.text
                    }
                    tvCta.setOnClickListener { onZoomCardJoinClick(this, confirmationDialog) }
                }else tvCta.visibility = View.GONE

                // Tapping anywhere on the card goes through onZoomCardStartClick, which applies
                // the same student-count gate as the CTA.
                llRoot.setOnClickListener { onZoomCardStartClick(this, confirmationDialog) }

                // Uses the same emblem precedence as the first card: a time range, then a
                // date-time range, then the text, then hidden.
                if (emblem != null) {
                    tvEmblem.visibility = View.VISIBLE
                    if(emblem.startDateEpoch != null && emblem.endDateEpoch != null){
                        binding.llZoomLive.tvEmblem.text = formatEpochRange(emblem.startDateEpoch, emblem.endDateEpoch, DateUtils2.FORMAT_TIME)
                    }else if(emblem.startDateEpoch != null || emblem.endDateEpoch != null){
                        binding.llZoomLive.tvEmblem.text = formatDateRange(emblem.startDateEpoch, emblem.endDateEpoch)
                    } else if (emblem.text != null) binding.llZoomLive.tvEmblem.text =  emblem.text
                    else binding.llZoomLive.tvEmblem.visibility = View.GONE
                    if(isNotEmpty(emblem.iconUrl)) {
                        binding.llZoomLive.ivEmblemIcon.visibility = View.VISIBLE
                        ImageLoader.loadImage(binding.llZoomLive.ivEmblemIcon, emblem.iconUrl, R.drawable.ic_clock_time_colorsecondarytext)
                    }
                    else binding.llZoomLive.ivEmblemIcon.visibility = View.GONE
                } else {
                    tvEmblem.visibility = View.GONE
                    binding.llZoomLive.ivEmblemIcon.visibility = View.GONE
                }

                // The second emblem follows the same rules as on the first card, and a bad color
                // string is logged.
                if(emblem2 != null && isNotEmpty(emblem2.text)) {
                    binding.llZoomLive.llEmblemTwo.visibility = View.VISIBLE
                    binding.llZoomLive.tvEmblemTwo.text = emblem2.text
                    ImageLoader.setTextColor(binding.llZoomLive.tvEmblemTwo, emblem2.color, "#FFFFFF")
                    try {
                        ImageLoader.tintDrawable(binding.llZoomLive.llEmblemTwo.background, Color.parseColor(emblem2.bgColor))
                    }
                    catch (e:Exception){
                        Logger.logError(e)
                    }

                } else {
                    binding.llZoomLive.llEmblemTwo.visibility = View.GONE
                }

                binding.llZoomLive.llEmblemRow.visibility = if(canEdit.isYes() || emblem2 != null ) {
                    View.VISIBLE
                } else View.GONE

                // The final options visibility: shown when any of edit, delete or start-new is
                // allowed.
                binding.llZoomLive.ivOptions.visibility = if(canEdit.isYes() || canDelete.isYes() || canStartnew.isYes()) {
                    View.VISIBLE
                } else View.GONE

                binding.llZoomLive.ivOptions.setOnClickListener { showLiveCardMenu(this) }

            } ?: run { llRoot.visibility = View.GONE }
        }
    }

    /**
     * Same student-count gate as the first card. Otherwise the CTA deeplink opens directly, and
     * refreshOnResume is set first so the batch refetches when the user comes back.
     */
    private fun onZoomCardJoinClick(liveCard: BatchList.LiveCard, confirmationDialog: ConfirmDialog) {
        if (viewModel.isTutor()) {
            Analytics.track("batch_details_zoom_go_live_click", buildAnalyticsParams(), requireContext())
        }
        if (!viewModel.isStudent() && studentsCount <= 0) {
            if (hasStudentPermission()) {
                if (!confirmationDialog.isShowing) confirmationDialog.show()
            } else {
                showToast(getString(R.string.please_add_student_to_batch_frist))
            }
        } else if (liveCard.cta.deeplink != null) {
            refreshOnResume = true
            DeeplinkNavigator.navigate(requireContext(), liveCard.cta.deeplink!!, null)
        }
    }

    /**
     * Card-tap variant: without student permission it shows the faculty-access toast instead of
     * the add-students hint, and it checks the CTA for null before using its deeplink.
     */
    private fun onZoomCardStartClick(liveCard: BatchList.LiveCard, confirmationDialog: ConfirmDialog) {
        if (!viewModel.isStudent() && studentsCount <= 0) {
            if (hasStudentPermission()) {
                if (!confirmationDialog.isShowing) confirmationDialog.show()
            } else {
                showToast(R.string.faculty_access_error)
            }
        } else if (liveCard.cta != null && liveCard.cta.deeplink != null) {
            refreshOnResume = true
            DeeplinkNavigator.navigate(requireContext(), liveCard.cta.deeplink!!, null)
        }
    }

    /**
     * Each present epoch is formatted as date and time through the comma-separated resource. The
     * end part is prefixed with " - ", so when only the end is present the result starts with " -
     * ". With both epochs null the result is an empty string.
     */
    private fun formatDateRange(startDateEpoch: Long?, endDateEpoch: Long?): String {
        var str= ""
        startDateEpoch?.apply {
            str += String.format(getString(R.string.comma_separated_full_date_time), DateUtils2.formatEpochTime(this,DateUtils2.FORMAT_DATE), DateUtils2.formatEpochTime(this,DateUtils2.FORMAT_TIME))
        }
        endDateEpoch?.apply {
            str += " - " + String.format(getString(R.string.comma_separated_full_date_time), DateUtils2.formatEpochTime(this,DateUtils2.FORMAT_DATE), DateUtils2.formatEpochTime(this,DateUtils2.FORMAT_TIME))
        }

        return str
    }

    /**
     * Same joining as formatDateRange, but each epoch uses the single format passed in.
     * bindLiveCard passes the time-only format when both ends are present.
     */
    private fun formatEpochRange(startDateEpoch: Long?, endDateEpoch: Long?, dateFormat: String): String {
        var str= ""
        startDateEpoch?.apply {
            str += DateUtils2.formatEpochTime(this,dateFormat)
        }
        endDateEpoch?.apply {
            str += " - " + DateUtils2.formatEpochTime(this, dateFormat)
        }

        return str
    }

    /**
     * Concatenates text1 and the formatted schedule with no separator, then adds text2 after one
     * space. For example, text1 "Starts " with a time and text2 "Join" gives "Starts <date, time>
     * Join". With everything null the result is "".
     */
    private fun formatScheduledText(text1 : String?, scheduledTime  : Long?, text2 : String?): String {
        var str = ""

        text1?.run {
            str += text1
        }
        scheduledTime?.run {
            str += String.format(getString(R.string.comma_separated_full_date_time), DateUtils2.formatEpochTime(this,DateUtils2.FORMAT_DATE), DateUtils2.formatEpochTime(this,DateUtils2.FORMAT_TIME))

        }

        if(text2 != null){
            return "$str $text2"
        }

        return str
    }

    /**
     * Does nothing when shareMessage is empty. The organisation's generic-share flag chooses the
     * generic text share over the WhatsApp-specific one.
     */
    private fun shareOnWhatsapp() {
        Analytics.track("batch_details_whatsapp_share", buildAnalyticsParams() , requireContext())
        if (isNotEmpty(batch?.shareMessage)) {
            if(viewModel.getOrganizationDetails()?.isGenericShare.isYes()) ShareHelper.getInstance().shareText(requireContext(), batch?.shareMessage)
            else ShareHelper.getInstance().shareOnWhatsApp(batch?.shareMessage,requireContext())
        }
    }

    /**
     * batch_id and batch_name are present only when a batch is set, and tutor_id only for tutors.
     */
    private fun buildAnalyticsParams():HashMap<String, Any> {
        val params = HashMap<String,Any> ()
        batch?.apply {
            params.put("batch_id", batchId)
            params.put("batch_name", name)
        }

        if (viewModel.isTutor()) params.put("tutor_id", viewModel.getDataManager().userId)

        return params
    }

    /**
     * Grants access to the owner, or to a co-owner whose studentManagementPermission is yes. A
     * missing batch or ownerId means not the owner.
     */
    private fun hasStudentPermission(): Boolean {
        val isOwner = batch?.ownerId?.let { viewModel.isOwner(it) } ?: false
        return isOwner || coownerSettings?.studentManagementPermission.isYes()
    }

    /**
     * Same rule as hasStudentPermission, but it reads attendancePermission.
     */
    private fun hasAttendancePermission(): Boolean {
        val isOwner = batch?.ownerId?.let { viewModel.isOwner(it) } ?: false
        return isOwner || coownerSettings?.attendancePermission.isYes()
    }

    /**
     * Shows up to three avatars and hides the unused slots. For example, two students show avatars
     * one and two and hide three. The summary text comes from the view model using the total
     * count, not the list size. An empty or null list hides the whole row.
     */
    private fun bindStudents(
        students: ArrayList<StudentBaseModel>?,
        totalStudents: Int
    ) {
        if (students != null && students.size > 0) {
            binding.llStudents.visibility = View.VISIBLE
            binding.tvStudentNames.text = viewModel.getStudentsText(students, totalStudents)

            var user = students[0]
            ImageLoader.loadProfile(binding.ivStudentOne, user.imageUrl, user.name)
            binding.ivStudentOne.visibility = View.VISIBLE

            if (students.size >= 2) {
                user = students[1]
                ImageLoader.loadProfile(binding.ivStudentTwo, user.imageUrl, user.name)
                binding.ivStudentTwo.visibility = View.VISIBLE

                if (students.size >= 3) {
                    user = students[2]
                    ImageLoader.loadProfile(binding.ivStudentThree, user.imageUrl, user.name)
                    binding.ivStudentThree.visibility = View.VISIBLE
                } else {
                    binding.ivStudentThree.visibility = View.GONE
                }
            } else {
                binding.ivStudentTwo.visibility = View.GONE
                binding.ivStudentThree.visibility = View.GONE
            }
        } else {
            binding.llStudents.visibility = View.GONE
        }
    }

    /**
     * Reads the archive state back from the host, which bindBatch has just updated. Archived
     * batches have their controls dimmed to half alpha but still clickable; each handler checks
     * the archive state itself.
     */
    private fun updateArchiveState() {
        if (listener?.isBatchArchived() == true) {
            binding.llArchived.visibility = View.VISIBLE
            binding.tvAttendanceAction.setText(R.string.unarchive_batch)

            binding.ivEditBatch.alpha = 0.5f
            binding.tvEditTimings.alpha = 0.5f
            binding.llAddFaculty.alpha = 0.5f
            binding.llAddStudents.alpha = 0.5f
        } else {
            binding.llArchived.visibility = View.GONE
            binding.ivEditBatch.alpha = 1f
            binding.tvEditTimings.alpha = 1f
            binding.llAddFaculty.alpha = 1f
            binding.llAddStudents.alpha = 1f

            // The label matches the branch onAttendanceAction will take for the current
            // studentsCount.
            if (studentsCount > 0) {
                binding.tvAttendanceAction.setText(R.string.mark_attendance)
            } else {
                binding.tvAttendanceAction.setText(R.string.add_students)
            }
        }
    }

    /**
     * Acts only when the host allows actions and reports the batch as not archived. Analytics
     * failures are caught and logged, so the permission check and navigation still run.
     */
    private fun addStudents() {
        if (listener?.canPerformAction() == true && listener?.isBatchArchived() == false) {
            try {
                val hashMap = HashMap<String, Any>()
                batch?.let {
                    hashMap["batch_id"] = it.batchId
                    hashMap["batch_name"] = it.name.toString()
                    hashMap["No. of students in batch"] = it.currentStudentsCount
                }

                hashMap["tutor_id"] = viewModel.getDataManager().userId
                hashMap["screen_name"] = "overview_tab"
                Analytics.track("batch_add_students_click", hashMap, requireContext())
            } catch (e: Exception) {
                Logger.logError(e)
            }

            if (hasStudentPermission()) {
                listener?.openAddStudents()
            } else {
                showToast(R.string.faculty_access_error)
            }
        }

    }

    /**
     * The title counts the faculties list itself; the currentCount argument does not affect what
     * is shown. Avatars follow the same one-to-three pattern as the students row, and the
     * add-faculty row is hidden in offline class mode.
     */
    private fun bindFaculties(faculties: ArrayList<BatchOwner>?, currentCount: Int) {
        if (faculties != null && faculties.size > 0) {
            binding.llFaculties.visibility = View.VISIBLE
            binding.llNoFaculty.visibility = View.GONE

            binding.tvFacultyNames.text = viewModel.getFacultiesText(faculties, faculties.size)
            binding.tvFacultiesTitle.text = getString(R.string.faculties_and_size, faculties.size)
            var user = faculties[0]
            ImageLoader.loadProfile(binding.ivFacultyOne, user.imageUrl, user.name)
            binding.ivFacultyOne.visibility = View.VISIBLE

            if (faculties.size >= 2 && faculties[1] != null) {
                user = faculties[1]
                ImageLoader.loadProfile(binding.ivFacultyTwo, user.imageUrl, user.name)
                binding.ivFacultyTwo.visibility = View.VISIBLE

                if (faculties.size >= 3) {
                    user = faculties[2]
                    ImageLoader.loadProfile(binding.ivFacultyThree, user.imageUrl, user.name)
                    binding.ivFacultyThree.visibility = View.VISIBLE
                } else {
                    binding.ivFacultyThree.visibility = View.GONE
                }
            } else {
                binding.ivFacultyTwo.visibility = View.GONE
                binding.ivFacultyThree.visibility = View.GONE
            }
        } else {
            binding.llFaculties.visibility = View.GONE
            binding.tvFacultiesTitle.text = getString(R.string.faculties_and_size, 0)
            binding.llNoFaculty.visibility = View.VISIBLE
        }

        // Re-registered on every bind; tapping the faculties row opens the host's faculty screen.
        binding.llFaculties.setOnClickListener { listener?.openFaculties() }

        binding.llAddFaculty.visibility = toVisibleOrGone(!viewModel.isOfflineClassMode())
    }

    /**
     * For a non-archived batch, owners and co-owners with batchEditPermission reach the host's
     * edit screen; everyone else gets an access toast. An archived batch only shows the archive
     * toast.
     */
    private fun editBatch() {
        if (listener?.isBatchArchived() == false) {
            val isOwner = batch?.let { viewModel.isOwner(it.ownerId) } ?: false
            if (!isOwner) {
                if (coownerSettings == null || !coownerSettings?.batchEditPermission.isYes()) {
                    showToast(R.string.faculty_access_error)
                    return
                }
            }
            listener?.openEditBatch(12311, false)
        } else {
            showToast(R.string.archive_batch)
        }
    }

    /**
     * Redraws the summary from the batch field. Tutors missing subjects or a course see "add"
     * prompts in the progress_front color, which open editing. Other roles have the course row
     * hidden, and without subjects the info block and timings are replaced by the no-timings view.
     */
    fun bindBatchInfo() {
        binding.llBatchInfo.visibility = View.VISIBLE
        binding.llCourse.visibility = toVisibleOrGone(!viewModel.isOfflineClassMode())
        binding.tvBatchName.text = batch?.name?.trim()
        if(batch?.subjects != null && batch?.subjects?.size!! > 0) {
            // Wrapping the list in listOf makes joinToString yield the list's toString, and the
            // brackets are then stripped. For example, [Math, Physics] becomes "[Math, Physics]"
            // and then "Math, Physics".
            binding.tvSubjects.text = listOf(batch?.subjects).joinToString(", ").replace("[","").replace("]","").trim()
            binding.llTimings.visibility = View.VISIBLE
            binding.llNoTimings.visibility = View.GONE
            binding.tvSubjects.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.black
                )
            )
        } else if (viewModel.isTutor()) {
            binding.tvSubjects.setText(R.string.add_subjects)
            binding.tvSubjects.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.progress_front
                )
            )
            binding.llTimings.visibility = View.VISIBLE
            binding.llNoTimings.visibility = View.GONE
        } else {
            binding.llBatchInfo.visibility = View.GONE
            binding.llTimings.visibility = View.GONE
            binding.llNoTimings.visibility = View.VISIBLE
        }

        if(isNotEmpty(batch?.courseName)){
            binding.tvCourse.text = batch?.courseName
            binding.tvCourse.setTextColor(
                ContextCompat.getColor(
                    requireContext(),
                    R.color.black
                )
            )
        }else{
            if (viewModel.isTutor()) {
                binding.tvCourse.setText(R.string.add_course)
                binding.tvCourse.setTextColor(
                    ContextCompat.getColor(
                        requireContext(),
                        R.color.progress_front
                    )
                )
            } else {
                binding.llCourse.visibility = View.GONE
            }
        }
        binding.tvBatchCode.text = batch?.batchCode
        // createdDate is parsed with a UTC ISO pattern that has milliseconds, and then shown in
        // the app's date format.
        binding.tvCreatedDate.text = DateUtils2.convertDateFormat(
            batch?.createdDate, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            DateUtils2.FORMAT_DATE
        )

        // Students bind the argument timings here. bindBatch binds timings from the fetched batch
        // separately.
        if (userType == Constants.UserRole.STUDENT)
            bindTimings(timings)
        // Both handlers act only for tutors and only when the field is still empty, as a shortcut
        // to editing.
        binding.tvCourse.setOnClickListener { onCourseClick() }
        binding.tvSubjects.setOnClickListener { onSubjectsClick() }
    }

    /**
     * Only a tutor whose batch has no course name is tracked and sent to editBatch, which applies
     * its own archive and permission checks.
     */
    private fun onCourseClick() {
        if (viewModel.isTutor() && batch?.courseName.isNullOrEmpty()) {
            Analytics.track("batch_details_add_course", buildAnalyticsParams(), requireContext())
            editBatch()
        }
    }

    /**
     * Returns early when subjects already exist, so only the empty-subjects prompt leads to
     * editing.
     */
    private fun onSubjectsClick() {
        if (viewModel.isTutor()) {
            if (batch?.subjects != null && batch?.subjects?.size!! > 0) return
            Analytics.track("batch_details_add_subject", buildAnalyticsParams(), requireContext())
            editBatch()
        }
    }

    /**
     * Builds the three-option sheet, with each option visible only when its flag is yes. The CTA
     * deeplink's paramList is parsed once and shared by the edit and delete handlers; Gson returns
     * null for a null paramList.
     */
    fun showLiveCardMenu(liveCard: BatchList.LiveCard) {
        val bottomSheetDialog = BottomSheetDialog(requireContext())
        val contentView = requireActivity().layoutInflater.inflate(R.layout.layout_bottomsheet_chats_new, null)

        val editButton = contentView.findViewById<TextView>(R.id.tv_option_1)
        val deleteButton = contentView.findViewById<TextView>(R.id.tv_option_2)
        val startNew = contentView.findViewById<TextView>(R.id.tv_option_3)
        val cancelButton = contentView.findViewById<TextView>(R.id.tv_cancel)

        editButton.setText(R.string.edit_live_class)
        deleteButton.setText(R.string.delete_live_class)
        startNew.setText(R.string.start_new_live_class)

        editButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_edit_pencil_grey, 0, 0, 0)
        deleteButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_chat_delete_new2, 0, 0, 0)
        startNew.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_go_live_bottom_sheet, 0, 0, 0)

        editButton.visibility = toVisibleOrGone(liveCard.canEdit.isYes())
        deleteButton.visibility = toVisibleOrGone(liveCard.canDelete.isYes())
        startNew.visibility = toVisibleOrGone(liveCard.canStartnew.isYes())

        val paramList = Gson().fromJson(liveCard.cta.deeplink?.paramList, ParamList::class.java)

        editButton.setOnClickListener { onStartLiveClick(bottomSheetDialog, paramList, liveCard) }
        deleteButton.setOnClickListener { onDeleteLiveClick(bottomSheetDialog, paramList, liveCard) }
        startNew.setOnClickListener { onStartNewLiveClick(bottomSheetDialog, liveCard) }
        cancelButton.setOnClickListener { bottomSheetDialog.dismiss() }

        bottomSheetDialog.setContentView(contentView)
        bottomSheetDialog.show()
    }

    /**
     * On the new live stack, the edit screen is opened with the parsed sessionId and the raw
     * paramList string. Otherwise the session screen is opened from the card's liveSessionId.
     * refreshOnResume is set in both cases.
     */
    private fun onStartLiveClick(bottomSheetDialog: BottomSheetDialog, paramList: ParamList?, liveCard: BatchList.LiveCard) {
        bottomSheetDialog.dismiss()
        refreshOnResume = true
        if (viewModel.getDataManager().getNewLiveStackFlag() == 1) {
            startActivity(
                AgoraLiveClassesActivity.getEditSessionIntent(
                    requireContext(),
                    paramList!!.sessionId,
                    liveCard.cta.deeplink?.paramList.toString(),
                    viewModel.getDataManager().getNewLiveStackFlag().isYes()
                )
            )
        } else {
            startActivity(
                AgoraLiveClassesActivity.getSessionIntent(
                    requireContext(),
                    liveCard.liveSessionId.toString(),
                    liveCard.isAgora,
                    liveCard.creditsExhaustedMessage,
                    viewModel.getDataManager().getNewLiveStackFlag().isYes()
                )
            )
        }
    }

    /**
     * Confirmation comes first. The view model performs the deletion, and the delete observer
     * shows the toast and refetches.
     */
    private fun onDeleteLiveClick(bottomSheetDialog: BottomSheetDialog, paramList: ParamList?, liveCard: BatchList.LiveCard) {
        bottomSheetDialog.dismiss()
        ConfirmDialog(
            requireContext(),
            3,
            R.drawable.ic_delete_dialog,
            getString(R.string.remove_confirmation),
            getString(R.string.cancel_this_live_session_msg),
            getString(R.string.yes_remove),
            object : ConfirmDialog.Callback {
                override fun onPositiveClick(position: Int) {
                    viewModel.deleteLiveSession(paramList, liveCard)
                }

                override fun onNegativeClick(position: Int) {}
            },
            true,
            getString(R.string.cancel_caps),
            true
        ).show()
    }

    /**
     * Opens session creation with the batch as the source and its id as a string. The batch name
     * is added as an extra, and refreshOnResume is set so the new session appears on return.
     */
    private fun onStartNewLiveClick(bottomSheetDialog: BottomSheetDialog, liveCard: BatchList.LiveCard) {
        bottomSheetDialog.dismiss()
        refreshOnResume = true
        val intent = AgoraLiveClassesActivity.getCreateSessionIntent(
            requireContext(),
            Constants.LiveSessionSource.BATCH.value.toString(),
            batch?.batchId.toString(),
            liveCard.isAgora,
            isNewLiveStack = viewModel.getDataManager().getNewLiveStackFlag().isYes()
        )
        startActivity(intent.putExtra("PARAM_BATCH_NAME", batch?.name))
    }

    /**
     * New live stack: paramSeven carries the batch name, and the screen plus the paramList
     * stackType choose between launching the deeplink's intent with the batch name and letting the
     * navigator handle it. MM_LIVE with another stack type, or an unlisted screen, does nothing.
     * Old stack: the AGORA_NEW and AGORA_LIVE screens launch intents, and all other screens go to
     * the navigator.
     */
    private fun openDeeplink(deeplink: DeeplinkModel) {
        refreshOnResume = true
        if(viewModel.getDataManager().getNewLiveStackFlag() == 1){
            val paramList = Gson().fromJson(deeplink.paramList, ParamList::class.java)
            deeplink.paramSeven = batch?.name
            when(deeplink.screen){
                "MM_LIVE_NEW", "MM_NEW_SCHEDULED" -> {
                    when (paramList.stackType) {
                        "agora", "hms" -> {
                            val intent =
                                DeeplinkNavigator.getDeeplinkIntent(requireContext(), deeplink)
                            intent?.putExtra("PARAM_BATCH_NAME", batch?.name)
                            startActivity(intent)
                        }
                        else -> {
                            DeeplinkNavigator.navigate(requireContext(), deeplink)
                        }
                    }
                }
                "MM_SCHEDULED" -> {
                    when (paramList.stackType) {
                        "agora" -> {
                            val intent =
                                DeeplinkNavigator.getDeeplinkIntent(requireContext(), deeplink)
                            intent?.putExtra("PARAM_BATCH_NAME", batch?.name)
                            startActivity(intent)
                        }
                        "hms" -> {
                            DeeplinkNavigator.getDeeplinkIntent(requireContext(), deeplink)?.let {
                                startActivity(it.putExtra("PARAM_BATCH_NAME", batch?.name))
                            }
                        }
                        else -> {
                            DeeplinkNavigator.navigate(requireContext(), deeplink)
                        }
                    }
                }
                "MM_LIVE" -> {
                    when (paramList.stackType) {
                        "agora", "hms" -> {
                            val intent =
                                DeeplinkNavigator.getDeeplinkIntent(requireContext(), deeplink)
                            intent?.putExtra("PARAM_BATCH_NAME", batch?.name)
                            startActivity(intent)
                        }
                    }
                }
            }
        }else{
            deeplink.paramSeven = batch?.name
            when(deeplink.screen){
                "AGORA_NEW", "AGORA_LIVE" -> {
                    val intent = DeeplinkNavigator.getDeeplinkIntent(
                        requireContext(), deeplink)
                    intent?.putExtra("PARAM_BATCH_NAME", batch?.name)
                    startActivity(intent)
                }
                else -> {
                    DeeplinkNavigator.navigate(requireContext(), deeplink)
                }
            }
        }
    }

    /**
     * Affects only the first live card's warning view; a null message hides it.
     */
    fun updateCreditsWarning(creditsExhaustedMessage: CreditsExhaustedMessage?) {
        creditsExhaustedMessage?.let {
            CreditsWarningHelper.showWarning(binding.llLiveStream.tvCreditsWarning, it, requireContext())
        } ?: hideCreditsWarning()
    }

    private fun hideCreditsWarning() {
        binding.llLiveStream.tvCreditsWarning.visibility = View.GONE
    }

    /**
     * A credits-exhausted prompt takes precedence over the deeplink. Without a prompt the deeplink
     * opens through openDeeplink, and a CTA with neither does nothing.
     */
    fun handleCta(cta: CTAModel, creditsExhaustedMessage: CreditsExhaustedMessage?){
        if(cta.creditsExhaustedPrompt!= null){
            showCreditsExhaustedPrompt(cta, creditsExhaustedMessage)
        }
        else
            cta.deeplink?.let {
                openDeeplink(it)
            }
    }

    /**
     * Shows nothing unless the prompt has a title. The positive button sets refreshOnResume and
     * opens the deeplink's intent carrying the credits message and the batch name. Missing message
     * or button text shows as empty strings.
     */
    private fun showCreditsExhaustedPrompt(cta : CTAModel, creditsExhaustedMessage: CreditsExhaustedMessage?) {
        val creditsExhaustedPrompt : CreditsExhaustedPrompt ?= cta.creditsExhaustedPrompt
        creditsExhaustedPrompt?.title?.let { title ->
            ConfirmDialog(
                requireContext(),
                0,
                R.drawable.ic_live_session_warning,
                title,
                creditsExhaustedPrompt.message ?:"",
                creditsExhaustedPrompt.buttonText ?:"",
                object : ConfirmDialog.Callback {

                    override fun onPositiveClick(position: Int) {
                        refreshOnResume = true
                        cta.deeplink?.let { deeplink ->
                            val intent = DeeplinkNavigator.getDeeplinkIntent(this@BatchDetailsFragment.requireContext(), deeplink)
                            startActivity(
                                intent?.putExtra("PARAM_CREDIT_EXHAUST_MESSAGE", creditsExhaustedMessage)
                                    ?.putExtra("PARAM_BATCH_NAME", batch?.name)
                            )
                        }
                    }

                    override fun onNegativeClick(position: Int) {
                    }
                },
                false,
                "",
                true
            ).show()
        }
    }

    /**
     * Tutors are tracked first. If subjects exist they go straight to the timings screen;
     * otherwise non-owners without edit permission get a toast, and permitted users are asked to
     * fill in batch details first. Non-tutors open timings directly. An archived batch only gets a
     * toast.
     */
    private fun editTimings() {
        if (listener?.isBatchArchived() == false) {
            if (viewModel.isTutor()) {
                try {
                    val hashMap = HashMap<String, Any>()
                    batch?.let {
                        hashMap["batch_id"] = it.batchId
                        hashMap["batch_name"] = it.name
                        hashMap["batch_subject"] = it.subjects.toString()
                    }
                    hashMap["tutor_id"] = viewModel.getDataManager().userId
                    Analytics.track(
                        "batch_details_edit_timing_icon_click",
                        hashMap,
                        requireContext()
                    )
                } catch (e: Exception) {
                    Logger.logError(e)
                }

                if (batch?.subjects != null && batch?.subjects?.size!! > 0) {
                    listener?.openTimings()
                    return
                }

                val isOwner = batch?.let { viewModel.isOwner(it.ownerId) } ?: false
                if (!isOwner) {
                    if (coownerSettings == null || !coownerSettings?.batchEditPermission.isYes()) {
                        showToast(R.string.faculty_access_error)
                        return
                    }
                }

                // The positive button opens the host's edit-batch screen with its own code and the
                // archive argument false.
                val dialog = ConfirmDialog(
                    requireContext(),
                    4,
                    R.drawable.ic_delete_dialog,
                    getString(R.string.missing_info),
                    getString(R.string.we_require_few_details),
                    getString(R.string.add_batch_details),
                    object : ConfirmDialog.Callback {
                        override fun onPositiveClick(position: Int) {
                            listener?.openEditBatch(1231190, false)
                        }

                        override fun onNegativeClick(position: Int) {}
                    },
                    true,
                    getString(R.string.cancel_caps),
                    true
                )
                dialog.show()
            } else {
                listener?.openTimings()
            }
        } else {
            showToast(R.string.archive_batch)
        }
    }

    /**
     * Reuses the contacts screen with PARAM_ADD_FACULTY set. Request code 435 is answered in
     * onActivityResult with a tutor refetch.
     */
    private fun openAddStudentsFromContacts() {
        startActivityForResult(
            Intent(context, AddStudentFromContactsActivity::class.java)
                .putExtra("PARAM_BATCH_CODE", batch?.batchCode)
                .putExtra("PARAM_ADD_FACULTY", true)
                .putExtra("PARAM_BATCH_ID", batch?.batchId), 435
        )
    }

    /**
     * The param_cowner_type extra is 78 when adding and 79 when editing, and only editing passes
     * the owner. It shares request code 435 with the contacts screen.
     */
    private fun openCownerDetails(owner: BatchOwner?, addNew: Boolean) {
        val intent = Intent(context, CownerDetailsActivity::class.java)
        intent.putExtra("param_batch_details", batch)
        if (addNew) {
            intent.putExtra("param_cowner_type", 78)
        } else {
            intent.putExtra("param_cowner_type", 79)
            intent.putExtra("param_cowner_details", owner)
        }

        startActivityForResult(intent, 435)
    }

    /**
     * The view-timings link goes to the same host screen as editing timings for non-tutors.
     */
    private fun openBatchSettings() {
        listener?.openTimings()
    }

    /**
     * Tutors need canPerformAction before opening announcements; other roles open them
     * unconditionally.
     */
    private fun openAllAnnouncements() {
        if (viewModel.isTutor()) {
            if (listener?.canPerformAction() == true) listener?.openAnnouncements()
        } else {
            listener?.openAnnouncements()
        }
    }

    /**
     * Requires canPerformAction. Without storage permission it requests it with code 1, and
     * onPermissionResult handles a denial; the download itself does not retry after a grant.
     */
    private fun downloadNotice() {
        if (listener?.canPerformAction() == true) {
            if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                noticeItem?.let { listener?.downloadAttachment(it) }
            } else {
                requestPermissions(1, *viewModel.getPermissionRequests(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            }
        }
    }

    /**
     * True when the swipe layout's indicator is off. The fetch paths use the indicator as their
     * in-progress flag.
     */
    override fun isNotRefreshing(): Boolean {
        return !binding.swipeRefreshLayout.isRefreshing
    }

    /**
     * Every observer shares this indicator, so showing loading also sets the swipe refresh state.
     */
    override fun showLoading() {
        super.showLoading()
        binding.swipeRefreshLayout.isRefreshing = true
    }

    override fun hideLoading() {
        super.hideLoading()
        binding.swipeRefreshLayout.isRefreshing = false
    }

    /**
     * Switching the indicator on first makes the following check pass every time, so each call
     * fetches for the current role with the current batch code.
     */
    fun refreshBatch() {
        binding.swipeRefreshLayout.isRefreshing = true
        if (!isNotRefreshing()) {
            if (userType == Constants.UserRole.TUTOR) viewModel.fetchTutorBatchDetails(batch?.batchCode)
            else viewModel.fetchStudentBatchDetails(batch?.batchCode)
        }
    }

    /**
     * Replaces the batch field used by fetches, permissions, analytics and sharing.
     */
    fun setBatch(currentBatch: BatchList?) {
        this.batch = currentBatch
    }

    /**
     * The full rebind. The view model and field are updated first, so bindBatchInfo and the
     * permission helpers see the new batch. The archive flag reaches the host before
     * updateArchiveState reads it back, and studentsCount is set before that step uses it.
     */
    fun bindBatch(batch: BatchList?) {
        viewModel.setBatchDetails(batch)
        setBatch(batch)
        bindTimings(batch?.timings)

        // Only an isArchive value of exactly 1 counts as archived; null or any other value means
        // active.
        val isArchive = batch != null && batch.isArchive != null && batch.isArchive == 1
        listener?.setArchived(isArchive)

        // Any present or absent count above zero switches the summary to the view model's text and
        // the button label to "update".
        if (batch != null && (batch.presentStudents > 0 || batch.absentStudents > 0)) {
            binding.tvAttendanceSummary.text = viewModel.getAttendanceText(batch.presentStudents, batch.absentStudents)
            binding.tvMarkAttendance.setText(R.string.update)
        } else {
            binding.tvAttendanceSummary.setText(R.string.no_attendance_marked)
            binding.tvMarkAttendance.setText(R.string.mark)
        }

        // Hides the add-faculty row when the view model says so. bindFaculties, called below when
        // the student count is known, sets the row's visibility again from offline class mode.
        if (viewModel.shouldHideAddFaculty()) binding.llAddFaculty.visibility = View.GONE
        bindBatchInfo()
        bindLiveCard(batch?.liveCard)
        bindZoomLiveCard(batch?.zoomLiveCard)
        bindAnnouncements(batch?.announcements)

        if (batch != null) {
            // Students, faculties and studentsCount update only when the count is non-null;
            // otherwise they keep the previous values.
            batch.currentStudentsCount?.let {
                bindStudents(batch.students, it)
                bindFaculties(batch.faculties, it)
                studentsCount = it
            }
        }

        updateArchiveState()
        binding.tvStudentsCount.text = getString(R.string.students_count, batch?.currentStudentsCount)
        // The join-requests row appears only with a positive requested count, and tapping it opens
        // the students screen with requests shown.
        if (batch?.requestedStudentsCount != null && batch.requestedStudentsCount > 0) {
            binding.llJoinRequests.visibility = View.VISIBLE
            binding.tvJoinRequests.text =
                getString(R.string.x_join_requests, batch.requestedStudentsCount)
            binding.tvJoinRequests.setOnClickListener { listener?.openStudents(true) }
        } else {
            binding.llJoinRequests.visibility = View.GONE
        }

        binding.llStudents.setOnClickListener { listener?.openStudents(false) }

        // The share icon appears only for tutors on a non-archived batch that has a share message.
        if (batch?.isArchive.isYes()) binding.ivShare.visibility = View.GONE
        else if (viewModel.isTutor() && isNotEmpty(batch?.shareMessage)) binding.ivShare.visibility = View.VISIBLE
        else binding.ivShare.visibility = View.GONE
    }

    /**
     * Tutors never see announcements. Other roles see the newest one, with two-line clipping and
     * an attachment marker. The view-all link is hidden when the list has exactly one item and is
     * not shown again here.
     */
    private fun bindAnnouncements(announcements: ArrayList<NoticeHistory>?) {
        if (viewModel.isTutor()) {
            binding.llAnnouncements.visibility = View.GONE
        } else {
            binding.llAnnouncements.visibility = View.VISIBLE

            if (announcements != null && announcements.size > 0) {
                // Replaced only when the list is non-empty, so an empty response leaves the
                // previous noticeItem available for download.
                noticeItem = NoticeHistoryItem(announcements[0])
                binding.layoutAnnouncement.tvDescription.maxLines = 2
                binding.layoutAnnouncement.tvDescription.text = noticeItem?.description
                noticeItem?.let {
                    binding.layoutAnnouncement.tvDate.text = viewModel.getNoticeDateText(it)
                }

                if(noticeItem?.attachments != null && noticeItem?.attachments?.size!! > 0) binding.layoutAnnouncement.ivAttachment.visibility = View.VISIBLE
                else binding.layoutAnnouncement.ivAttachment.visibility = View.GONE

                binding.llAnnouncementCard.visibility = View.VISIBLE
                binding.llNoAnnouncements.visibility = View.GONE
            } else {
                binding.llAnnouncementCard.visibility = View.GONE
                binding.llNoAnnouncements.visibility = View.VISIBLE
            }


            if(announcements != null && announcements.size == 1){
                binding.tvViewAllAnnouncements.visibility = View.GONE
            }
        }
    }

    /**
     * A non-empty list fills the adapter and reports the days to the host. Tutors get the edit
     * icon, and others get the view link. An empty list clears the adapter without calling the
     * host, and hides the section only for students and parents.
     */
    private fun bindTimings(timings: ArrayList<Timing>?) {
        if (timings != null && timings.size > 0) {
            binding.llTimings.visibility = View.VISIBLE
            binding.llNoTimings.visibility = View.GONE
            binding.rvTimings.adapter = BatchTimingAdapter(requireContext(), timings, 0, false)
            listener?.updateTimings(viewModel.getTimingDays(timings), false)
            if(!viewModel.isTutor()) {
                binding.tvViewTimings.visibility = View.VISIBLE
                binding.ivEditTimings.visibility = View.GONE
            } else {
                binding.tvViewTimings.visibility = View.GONE
                binding.ivEditTimings.visibility = View.VISIBLE
            }

        } else {
            binding.ivEditTimings.visibility = View.GONE
            if(viewModel.isStudent() || viewModel.isParent()) {
                binding.llTimings.visibility = View.GONE
                binding.llNoTimings.visibility = View.VISIBLE
            }
            binding.tvViewTimings.visibility = View.GONE
            binding.rvTimings.adapter = BatchTimingAdapter(requireContext(), ArrayList(), 0, false)
        }
    }

    /**
     * A code-change event writes the new code into the batch before refreshing, so the fetch uses
     * it; any other batch update just refetches.
     */
    private fun subscribeToEvents() {
        // This is a single subscription for the fragment's lifetime. It is disposed in
        // onDestroy(), and an earlier one here, since setUp runs again with each new view.
        subscription?.dispose()
        subscription = (requireActivity().applicationContext as ClassplusApplication).getRxBus().toObservable()
            .subscribe { event ->
                if (event is BatchCodeUpdatedEvent) {
                    batch?.batchCode = event.batchCode
                    refreshBatch()
                }
                if (event is BatchUpdatedEvent) {
                    refreshBatch()
                }
            }
    }

    /**
     * Requires canPerformAction and a non-archived batch, then ownership. Owners pick between
     * manual entry and contacts, and non-owners get an owner-only message.
     */
    private fun addFaculty() {
        if (listener?.canPerformAction() == true) {
            if (listener?.isBatchArchived() == false) {
                val isOwner = batch?.let { viewModel.isOwner(it.ownerId) } ?: false
                if (isOwner) {
                    val bottomSheetDialog = BottomSheetDialog(requireContext())
                    val contentView = layoutInflater.inflate(R.layout.layout_bottomsheet_2_option_new, null)

                    val headerText = contentView.findViewById<TextView>(R.id.tv_option_header)
                    val manualButton = contentView.findViewById<TextView>(R.id.tv_option_1)
                    val contactsButton = contentView.findViewById<TextView>(R.id.tv_option_2)
                    val cancelButton = contentView.findViewById<TextView>(R.id.tv_cancel)

                    headerText.text = getString(R.string.add_new_faculty)
                    manualButton.setText(R.string.add_manually)
                    contactsButton.text = getString(R.string.add_from_contacts)
                    manualButton.visibility = View.VISIBLE
                    contactsButton.visibility = View.VISIBLE
                    headerText.visibility = View.VISIBLE

                    manualButton.setOnClickListener {
                        bottomSheetDialog.dismiss()
                        openFacultyScreen(true)
                    }
                    contactsButton.setOnClickListener {
                        bottomSheetDialog.dismiss()
                        openFacultyScreen(false)
                    }
                    cancelButton.setOnClickListener { bottomSheetDialog.dismiss() }

                    bottomSheetDialog.setContentView(contentView)
                    bottomSheetDialog.show()
                } else {
                    showErrorMessage(getString(R.string.this_activity_can_performed_by_owner))
                }
            }
        }
    }

    /**
     * Checks ownership again because it is public. true opens the co-owner details screen for a
     * new entry, and false opens the contacts screen.
     */
    fun openFacultyScreen(addNew: Boolean) {
        if ((batch?.ownerId != null && viewModel.isOwner(batch?.ownerId!!)))
            if (addNew) openCownerDetails(null, true) else openAddStudentsFromContacts()
        else {
            showErrorMessage(getString(R.string.this_activity_can_performed_by_owner))
        }
    }

    /**
     * For an active batch with actions allowed, the choice follows studentsCount: with students it
     * needs attendance permission to mark attendance, and without students it needs student
     * permission to add them. For an archived batch only the owner is offered the unarchive
     * confirmation.
     */
    fun onAttendanceAction() {
        if (listener?.isBatchArchived() == false) {
            if (listener?.canPerformAction() == true) {
                Analytics.track(
                    "batch_details_mark_attendance_click",
                    buildAnalyticsParams(),
                    requireContext()
                )


                if (studentsCount > 0) {
                    if (hasAttendancePermission()) {
                        listener?.openMarkAttendance()
                    } else {
                        showToast(R.string.faculty_access_error)
                    }
                } else {
                    if (hasStudentPermission()) {
                        listener?.openAddStudents()
                    } else {
                        showToast(R.string.faculty_access_error)
                    }
                }
            }
        } else {
            var isOwner = false
            batch?.let { isOwner = viewModel.isOwner(it.ownerId) }

            if (isOwner) {
                val dialog = ConfirmDialog(
                    requireContext(),
                    4,
                    R.drawable.ic_unarchive_dialog,
                    getString(R.string.unarchive_confirmation),
                    getString(R.string.you_are_about_to_unarchive),
                    getString(R.string.yes_unarchive),
                    object : ConfirmDialog.Callback {
                        override fun onPositiveClick(position: Int) {
                            // Sends the batch code with the NO and YES constants. The archive
                            // observer then shows the result toast and refetches.
                            viewModel.updateArchiveStatus(
                                batch?.batchCode,
                                Constants.YesNoInvalid.NO.value,
                                Constants.YesNoInvalid.YES.value
                            )
                        }

                        override fun onNegativeClick(position: Int) {}
                    }, true,
                    getString(R.string.cancel_caps),
                    true
                )
                dialog.show()
            } else {
                showErrorMessage(getString(R.string.ask_onwer_to_unarchive))
            }
        }
    }

    override fun onPermissionResult(requestCode: Int, permissionGranted: Boolean) {
        // A denied storage request (code 1, the announcement download) shows why it is needed.
        if (requestCode == 1 && !permissionGranted) {
            showToast(R.string.storage_permission_for_announcements)
        }
    }

    /**
     * Used by the host to update settings. The next permission check reads the new value, but
     * nothing is redrawn.
     */
    fun setCoownerSettings(settings: BatchCoownerSettings?) {
        this.coownerSettings = settings
    }

    /**
     * The icon matches the share path that shareOnWhatsapp will take under the organisation's
     * generic-share flag.
     */
    fun updateShareIcon(){
        if(viewModel.getOrganizationDetails()?.isGenericShare.isYes())
            binding.ivShare.setImageResource(R.drawable.ic_share_with_bg)
        else binding.ivShare.setImageResource(R.drawable.ic_whatsapp_share)
    }

    /**
     * Called from setUp for every non-tutor role, before any batch is bound.
     */
    fun hideSections() {
        binding.llAttendanceSection.visibility = View.GONE
        binding.llStudentsSection.visibility = View.GONE
        binding.llFacultySection.visibility = View.GONE
        binding.llManageSection.visibility = View.GONE
        binding.ivShare.visibility = View.GONE
    }

    /**
     * Answers request code 435 from both the contacts and co-owner screens. A successful result
     * refetches with the tutor call regardless of role.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 435 && resultCode == Activity.RESULT_OK) {
            viewModel.fetchTutorBatchDetails(batch?.batchCode)
        }
    }
}
