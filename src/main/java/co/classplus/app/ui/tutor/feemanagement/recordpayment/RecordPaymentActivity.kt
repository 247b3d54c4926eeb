package co.classplus.app.ui.tutor.feemanagement.recordpayment

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** Records a payment of the instalment ("param_fee_transaction"): its plainest form. */
class RecordPaymentActivity : PlainActivity(R.string.record_payment)
