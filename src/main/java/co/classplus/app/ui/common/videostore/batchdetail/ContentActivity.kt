package co.classplus.app.ui.common.videostore.batchdetail

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** A course's content list or one item's details (plainest form: the course and item it was opened for). */
class ContentActivity : PlainActivity(R.string.course_content)
