package co.classplus.app.ui.tutor.smsrecharge

import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/** Recharge of the institute's SMS credits. */
class SmsRechargeActivity : PlainActivity(R.string.sms_recharge)
