package co.classplus.app.ui.student.payfee

/**
 * Stand-in for EzCred, the EMI billing service, which is not rebuilt: no payment goes through, so
 * every instalment stays unpaid.
 */
object EzCredPayment {
    /** Whether the instalment got paid. */
    fun pay(transactionId: Int) = false
}
