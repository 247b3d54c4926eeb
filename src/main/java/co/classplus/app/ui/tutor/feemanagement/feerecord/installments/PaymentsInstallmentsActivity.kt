package co.classplus.app.ui.tutor.feemanagement.feerecord.installments

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** A fee record's instalments ("param_fee_record"): its plainest form. */
class PaymentsInstallmentsActivity : PlainActivity(R.string.instalments)
