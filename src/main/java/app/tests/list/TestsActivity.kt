/*
 * onCreate fetches the batch's tests. A successful answer stores the edit-marks flag and regroups
 * the adapter's rows, and a failed one shows the error text. A student's attempt is posted to the
 * server and then the whole list is fetched again. A tutor's tap opens the statistics with the
 * edit-marks flag from the latest load, and every pending request is cleared when the activity is
 * destroyed.
 */
package app.tests.list

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.enums.Constants
import app.ui.teststats.TestStatsActivity
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.base.TestBaseModel
import co.classplus.app.data.network.retrofit.RetrofitException
import co.classplus.app.ui.base.BaseAppActivity
import co.jarvis.seth.R
import co.jarvis.seth.databinding.ActivityTestsBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * A batch's tests (deeplink TEST_LISTING_SCREEN, the batch's code as paramOne), as the server holds
 * them for the signed-in tutor, or for the student (a parent's selected child). A student attempts
 * an ongoing online or practice test while attempts are left; a tutor opens a test's statistics.
 */
class TestsActivity : BaseAppActivity(), InteractionListener {

    private lateinit var binding: ActivityTestsBinding
    private val adapter = TestsAdapter(this)
    private val disposables = CompositeDisposable()
    /**
     * Read through the application each time, so the application must be a ClassplusApplication.
     */
    private val apiService get() = (application as ClassplusApplication).apiService
    /**
     * Stays false until a load succeeds, so a tutor who taps a test before then opens its
     * statistics without edit rights.
     */
    private var canEditMarks = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTestsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.label_tests)
        binding.rvTests.adapter = adapter
        loadTests()
    }

    /**
     * A student's own id, or a parent's selected child, and null for a tutor or any other role.
     */
    private fun studentId(): Int? = when (apiService.userType) {
        Constants.UserRole.STUDENT.value -> apiService.userId
        Constants.UserRole.PARENT.value -> apiService.selectedStudentId
        else -> null
    }

    private fun loadTests() {
        // The batch code comes from the intent extra and is null when the activity was started
        // without it.
        disposables.add(apiService.getBatchTests(apiService.authToken, intent.getStringExtra(PARAM_BATCH_CODE), studentId())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                canEditMarks = response.canEditMarks == Constants.YesNoInvalid.YES.value
                // The adapter groups the tests by date type and rebuilds its rows.
                adapter.setTests(response.data)
            }, { error ->
                binding.errorText.text = (error as? RetrofitException)?.errorMessage ?: error.message
                binding.errorText.visibility = View.VISIBLE
            }))
    }

    /**
     * Only a student may attempt; a parent who views a child's tests may not.
     */
    override fun canAttempt() = apiService.userType == Constants.UserRole.STUDENT.value

    /** The attempt is recorded on the server, and the list shows what is left. */
    override fun onAttemptTest(test: TestBaseModel) {
        // After a successful attempt the list is fetched again, so the remaining attempts come
        // from the server.
        disposables.add(apiService.attemptTest(apiService.authToken, test.batchTestId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ loadTests() }, { error -> showErrorMessage((error as? RetrofitException)?.errorMessage ?: error.message) }))
    }

    override fun onTestClicked(test: TestBaseModel) {
        // Taps from any role but tutor do nothing.
        if (apiService.userType == Constants.UserRole.TUTOR.value) startActivity(TestStatsActivity.createIntent(this, test, canEditMarks))
    }

    override fun onDestroy() {
        // Clearing disposes of any request still running, so its callback never touches the views
        // of a destroyed activity.
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        const val PARAM_BATCH_CODE = "PARAM_BATCH_CODE"

        fun createIntent(context: Context, batchCode: String?): Intent =
            Intent(context, TestsActivity::class.java).putExtra(PARAM_BATCH_CODE, batchCode)
    }
}
