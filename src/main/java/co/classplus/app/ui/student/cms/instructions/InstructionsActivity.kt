package co.classplus.app.ui.student.cms.instructions

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** A native test's instructions (plainest form: the test it was opened for). */
class InstructionsActivity : PlainActivity(R.string.content_test)
