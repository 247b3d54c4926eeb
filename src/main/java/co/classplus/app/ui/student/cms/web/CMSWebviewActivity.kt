package co.classplus.app.ui.student.cms.web

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** A test's report page (PARAM_CMS_URL), in its plainest form: the page it was opened for. */
class CMSWebviewActivity : PlainActivity(R.string.test_report)
