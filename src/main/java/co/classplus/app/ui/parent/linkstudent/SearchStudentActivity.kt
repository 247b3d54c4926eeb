package co.classplus.app.ui.parent.linkstudent

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** A parent's search for a child to link. */
class SearchStudentActivity : PlainActivity(R.string.add_child)
