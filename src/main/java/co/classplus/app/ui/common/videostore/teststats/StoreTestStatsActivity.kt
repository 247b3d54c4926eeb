package co.classplus.app.ui.common.videostore.teststats

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** A course test's statistics (plainest form: the test it was opened for). */
class StoreTestStatsActivity : PlainActivity(R.string.test_stats)
