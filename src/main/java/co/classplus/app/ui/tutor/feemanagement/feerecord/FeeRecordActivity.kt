package co.classplus.app.ui.tutor.feemanagement.feerecord

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** A new fee record for the student: its plainest form. */
class FeeRecordActivity : PlainActivity(R.string.add_payment_record)
