/*
 * onCreate reads the test from the intent, fetches its statistics and, once they arrive, adds
 * TestStatsFragment if none is present. The fragment then reads the stats, the tutor role and the
 * edit-marks flag through the TestStatsHost methods. openMarksEditor starts MarksEditorActivity
 * for the same test.
 */
package app.ui.teststats

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.enums.Constants
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.base.TestBaseModel
import co.classplus.app.data.model.tests.stats.BatchStats
import co.classplus.app.data.network.retrofit.RetrofitException
import co.classplus.app.ui.base.BaseAppActivity
import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R
import co.jarvis.seth.databinding.ActivityTestsBinding
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * A test's statistics, opened by its tutor from the batch's tests: the server's statistics are
 * fetched first and then shown by [TestStatsFragment]; editing marks needs the batch's edit access.
 */
class TestStatsActivity : BaseAppActivity(), TestStatsFragment.TestStatsHost {

    private lateinit var binding: ActivityTestsBinding
    private val disposables = CompositeDisposable()
    /**
     * Null until the fetch succeeds, so getBatchStats returns null before then or after a failure.
     */
    private var stats: BatchStats? = null
    private lateinit var test: TestBaseModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTestsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setTitle(R.string.test_statistics)
        // Throws when the activity was started without the test extra, so start it through
        // createIntent.
        test = intent.getParcelableExtra(PARAM_TEST)!!
        val apiService = (application as ClassplusApplication).apiService
        // Runs on every onCreate, including after the activity is recreated.
        disposables.add(apiService.getTestStats(apiService.authToken, test.batchTestId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                stats = response.data
                // After recreation the fragment manager has already restored the fragment, so the
                // tag check stops a second copy from being added.
                if (supportFragmentManager.findFragmentByTag(TestStatsFragment.TAG) == null) {
                    // The last argument is true only for tests whose testType equals the Online
                    // value.
                    val fragment = TestStatsFragment.newInstance(stats, test, test.testType == Constants.TestMode.Online.value)
                    supportFragmentManager.beginTransaction().add(binding.container.id, fragment, TestStatsFragment.TAG).commit()
                }
            }, { error ->
                binding.errorText.text = (error as? RetrofitException)?.errorMessage ?: error.message
                binding.errorText.visibility = View.VISIBLE
            }))
    }

    override fun getBatchStats() = stats

    override fun isTutor() = (application as ClassplusApplication).apiService.userType == Constants.UserRole.TUTOR.value

    /**
     * False when the extra is missing.
     */
    override fun canEditMarks() = intent.getBooleanExtra(PARAM_CAN_EDIT_MARKS, false)

    override fun openMarksEditor() {
        // The test's id and name are passed under these literal keys.
        startActivity(Intent(this, MarksEditorActivity::class.java).putExtra("PARAM_BATCH_TEST_ID", test.batchTestId)
            .putExtra("PARAM_TEST_NAME", test.testName))
    }

    override fun onDestroy() {
        // Disposes of a fetch that is still running, so its callback never adds a fragment to a
        // destroyed activity.
        disposables.clear()
        super.onDestroy()
    }

    companion object {
        private const val PARAM_TEST = "param_test"
        private const val PARAM_CAN_EDIT_MARKS = "param_can_edit_marks"

        fun createIntent(context: Context, test: TestBaseModel, canEditMarks: Boolean): Intent =
            Intent(context, TestStatsActivity::class.java).putExtra(PARAM_TEST, test).putExtra(PARAM_CAN_EDIT_MARKS, canEditMarks)
    }
}

/** A test's marks editor, in its plainest form: the test it was opened for. */
class MarksEditorActivity : PlainActivity(R.string.edit_marks)
