package co.classplus.app.ui.tutor.batchdetails.settings.coownerdetails

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** A batch's co-owner (faculty) to add or edit, in its plainest form: the batch and the co-owner it was opened for; Done reports a change. */
class CownerDetailsActivity : PlainActivity(R.string.faculty_details, reportsDone = true)
