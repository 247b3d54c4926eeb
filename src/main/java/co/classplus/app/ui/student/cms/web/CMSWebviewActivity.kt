package co.classplus.app.ui.student.cms.web

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** A web test (plainest form: its url). */
class CMSWebviewActivity : PlainActivity(R.string.content_test)
