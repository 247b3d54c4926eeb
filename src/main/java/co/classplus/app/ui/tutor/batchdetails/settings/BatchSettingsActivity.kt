package co.classplus.app.ui.tutor.batchdetails.settings

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** A batch's settings (its details, timings, faculty), in its plainest form: the batch and the part it was opened for. */
class BatchSettingsActivity : PlainActivity(R.string.batch_settings)
