package co.classplus.app.ui.common.videostore.batchdetail

import android.os.Bundle
import android.view.View
import co.classplus.app.ui.base.PlainActivity
import co.jarvis.seth.R

/**
 * A course's checkout summary, in its plainest form: the course, the amount, the coupon and the
 * delivery address it was opened with; Pay hands the payment to [CoursePayment].
 */
class CheckoutSummaryActivity : PlainActivity(R.string.checkout_summary) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.actionButton.setText(R.string.pay)
        binding.actionButton.visibility = View.VISIBLE
        binding.actionButton.setOnClickListener {
            // A missing course id is read as -1. Each failed tap appends the notice again.
            if (CoursePayment.pay(intent.getIntExtra("PARAM_COURSE_ID", -1), intent.getStringExtra("PARAM_AMOUNT"))) {
                setResult(RESULT_OK)
                finish()
            } else binding.detailText.append("\n\n" + getString(R.string.payment_not_completed))
        }
    }
}

/**
 * Stand-in for the billing service that takes a course's payment, which is not rebuilt: every payment
 * stays unpaid; only a test's own call may set [paid].
 */
object CoursePayment {
    var paid = false

    /**
     * courseId and amount are ignored; the answer is paid.
     */
    fun pay(courseId: Int, amount: String?): Boolean = paid
}
