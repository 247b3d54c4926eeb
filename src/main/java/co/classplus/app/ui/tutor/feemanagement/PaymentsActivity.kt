package co.classplus.app.ui.tutor.feemanagement

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** The payments of the tutor's institute, or of a parent's child. */
class PaymentsActivity : PlainActivity(R.string.payments)
