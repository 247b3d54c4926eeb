package co.classplus.app.ui.student.payfee

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** Paying instalments ("PARAM_TRANSACTIONS"), through a billing service that is not rebuilt: its plainest form. */
class PayFeeActivity : PlainActivity(R.string.pay_fees)
