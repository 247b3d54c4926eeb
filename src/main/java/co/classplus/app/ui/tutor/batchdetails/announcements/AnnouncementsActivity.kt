package co.classplus.app.ui.tutor.batchdetails.announcements

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** A batch's announcements, in its plainest form: the batch it was opened for. */
class AnnouncementsActivity : PlainActivity(R.string.announcements)
