package co.classplus.app.ui.common.videostore.batchdetail.faculties

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** A course's faculties (plainest form: the course it was opened for). */
class StoreFacultiesActivity : PlainActivity(R.string.faculties)
