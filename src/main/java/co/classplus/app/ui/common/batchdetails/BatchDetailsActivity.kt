/*
 * Fetches a batch by the code in its Intent and shows it as a BatchDetailsFragment. A
 * BatchDetailsViewModel does the fetch, through the tutor or the student request as it reports.
 * Its LiveData either adds the fragment and keeps the batch, or shows the error text. The fragment
 * then calls back through BatchDetailsListener. It reports archive state and timings, and asks for
 * the other screens. Each of those screens is opened with the batch's code and name.
 */
package co.classplus.app.ui.common.batchdetails

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import app.batch.timing.BatchDetailsFragment
import app.batch.timing.BatchDetailsViewModel
import app.notices.attachments.AttachmentsActivity
import base.ViewModelFactory
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.batch.list.BatchList
import co.classplus.app.data.model.days.Day
import co.classplus.app.data.model.notices.history.NoticeHistoryItem
import co.classplus.app.data.network.retrofit.RetrofitException
import co.classplus.app.ui.base.BaseAppActivity
import co.classplus.app.ui.tutor.batchdetails.announcements.AnnouncementsActivity
import co.classplus.app.ui.tutor.batchdetails.attendance.BatchAttendanceActivity
import co.classplus.app.ui.tutor.batchdetails.settings.BatchSettingsActivity
import co.classplus.app.ui.tutor.batchdetails.students.BatchStudentsActivity
import co.classplus.app.ui.tutor.batchdetails.students.addstudent.addfromcontacts.AddStudentFromContactsActivity
import co.jarvis.seth.databinding.ActivityBatchDetailsBinding
import core.LoadingState

/**
 * A batch's screen, opened by its code (deeplink BATCH_DETAILS): its overview, [BatchDetailsFragment],
 * for its tutor or for a student or parent. The batch is fetched first, for the co-owner's permissions
 * and the student's timings that the overview is made with; a code the server doesn't hold shows the
 * server's error. The overview's actions open the batch's other screens.
 */
class BatchDetailsActivity : BaseAppActivity(), BatchDetailsFragment.BatchDetailsListener {

    /**
     * Set at the start of onCreate; every callback below reads it.
     */
    private lateinit var binding: ActivityBatchDetailsBinding
    /**
     * Null until the fetch succeeds; canPerformAction and every Intent builder depend on it.
     */
    private var batch: BatchList? = null
    /**
     * Set only by the fragment through setArchived, and read back through isBatchArchived.
     */
    private var archived = false
    /**
     * The days the fragment last reported; openTimings sends only their day numbers.
     */
    private var timingDays = ArrayList<Day>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBatchDetailsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The factory hands the ViewModel the application's ApiService. Because a ViewModel
        // outlives a configuration change, one instance serves each recreation.
        val viewModel = ViewModelProvider(this, ViewModelFactory((application as ClassplusApplication).apiService))
            .get(BatchDetailsViewModel::class.java)
        // The observer is registered before the fetch starts, so the request's answer is not
        // missed.
        viewModel.getBatchDetailsLiveData().observe(this) { state ->
            when (state.status) {
                // A success with null data changes nothing.
                LoadingState.SUCCESS -> state.data?.let { showOverview(it, viewModel.isTutor()) }
                LoadingState.ERROR -> {
                    // A server error shows its own message; any other failure shows the
                    // throwable's message.
                    binding.errorText.text = (state.error as? RetrofitException)?.errorMessage ?: state.error?.message
                    binding.errorText.visibility = View.VISIBLE
                }
                else -> {}
            }
        }
        val batchCode = intent.getStringExtra(PARAM_BATCH_CODE)
        // The fetch runs on every onCreate, including after recreation. A null code is passed on
        // as it is.
        if (viewModel.isTutor()) viewModel.fetchTutorBatchDetails(batchCode) else viewModel.fetchStudentBatchDetails(batchCode)
    }

    /**
     * Runs for every successful answer. The batch and the title always update, but the fragment is
     * added only once.
     */
    private fun showOverview(batch: BatchList, isTutor: Boolean) {
        this.batch = batch
        title = batch.name
        // After recreation, the fragment manager has already restored the overview under its tag.
        // Returning here keeps a second copy from being stacked.
        if (supportFragmentManager.findFragmentByTag(BatchDetailsFragment.TAG) != null) return
        // A tutor's overview is built from the co-owner settings; a student's or a parent's from
        // the timings.
        val overview = if (isTutor) BatchDetailsFragment.newTutorInstance(batch, batch.coownerSettings)
        else BatchDetailsFragment.newStudentInstance(batch, batch.timings)
        supportFragmentManager.beginTransaction().add(binding.batchContainer.id, overview, BatchDetailsFragment.TAG).commit()
    }

    /**
     * When the batch is null, both extras are null.
     */
    private fun batchIntent(screen: Class<*>) =
        Intent(this, screen).putExtra(PARAM_BATCH_CODE, batch?.batchCode).putExtra("PARAM_BATCH_NAME", batch?.name)

    /**
     * A successful overview hides any error text left from an earlier attempt.
     */
    override fun onOverviewCreated() {
        binding.errorText.visibility = View.GONE
    }

    override fun setArchived(isArchive: Boolean) {
        archived = isArchive
    }

    override fun isBatchArchived() = archived

    /** Actions wait for the batch. */
    override fun canPerformAction() = batch != null

    override fun updateTimings(days: ArrayList<Day>, emptyTiming: Boolean) {
        timingDays = days
    }

    /**
     * Batch settings opened in edit mode, with the edit type and the archive flag the fragment
     * passes.
     */
    override fun openEditBatch(type: Int, isArchive: Boolean) = startActivity(
        batchIntent(BatchSettingsActivity::class.java).putExtra("param_type", type).putExtra("param_is_archive", isArchive)
    )

    /**
     * Each Day becomes its day number, e.g. two days become a list of two integers.
     */
    override fun openTimings() = startActivity(
        batchIntent(BatchSettingsActivity::class.java).putIntegerArrayListExtra("param_days", ArrayList(timingDays.map { it.day }))
    )

    override fun openFaculties() = startActivity(batchIntent(BatchSettingsActivity::class.java).putExtra("param_faculties", true))

    override fun openAnnouncements() = startActivity(batchIntent(AnnouncementsActivity::class.java))

    /**
     * Attendance needs the batch id and its subjects as well as the code and name.
     */
    override fun openMarkAttendance() = startActivity(
        batchIntent(BatchAttendanceActivity::class.java).putExtra("PARAM_BATCH_ID", batch?.batchId)
            .putStringArrayListExtra("param_subjects", batch?.subjects)
    )

    /**
     * Only the code and the id are sent; no name goes with them.
     */
    override fun openAddStudents() = startActivity(
        Intent(this, AddStudentFromContactsActivity::class.java)
            .putExtra(PARAM_BATCH_CODE, batch?.batchCode).putExtra("PARAM_BATCH_ID", batch?.batchId)
    )

    override fun openStudents(showJoinRequests: Boolean) =
        startActivity(batchIntent(BatchStudentsActivity::class.java).putExtra("param_show_join_requests", showJoinRequests))

    /** The announcement's files, each downloaded and opened from the attachments screen. */
    override fun downloadAttachment(noticeItem: NoticeHistoryItem?) {
        // A null notice, or a notice without attachments, opens nothing.
        noticeItem?.attachments?.let { startActivity(AttachmentsActivity.createIntent(this, it)) }
    }

    companion object {
        const val PARAM_BATCH_CODE = "PARAM_BATCH_CODE"

        /**
         * The code is stored under PARAM_BATCH_CODE, the same key that onCreate reads.
         */
        fun createIntent(context: Context, batchCode: String?): Intent =
            Intent(context, BatchDetailsActivity::class.java).putExtra(PARAM_BATCH_CODE, batchCode)
    }
}
