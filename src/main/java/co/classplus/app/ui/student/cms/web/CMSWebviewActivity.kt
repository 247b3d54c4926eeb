package co.classplus.app.ui.student.cms.web

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** A web page of the institute's (a test's or its solution's), its address in "PARAM_CMS_URL". */
class CMSWebviewActivity : PlainActivity(R.string.web_page)
