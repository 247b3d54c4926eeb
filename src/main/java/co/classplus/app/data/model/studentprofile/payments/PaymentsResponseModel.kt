package co.classplus.app.data.model.studentprofile.payments

import co.classplus.app.data.model.payments.transactions.FeeTransaction

/** A student's payments tab as the server answers it: the summary and the instalments by state. */
class PaymentsResponseModel(val data: Data? = null) {
    /**
     * The nesting follows the server's JSON: data.responseData holds the summary and the
     * instalments.
     */
    class Data(val responseData: ResponseData? = null) {
        class ResponseData(val summary: Summary? = null, val instalmentData: InstalmentData? = null)
    }

    /** The fee's total, what is paid and what is left, tax included. */
    class Summary(val totalAmount: Double = 0.0, val paidAmount: Double = 0.0, val dueAmount: Double = 0.0)

    /**
     * Each of the three lists is null when the server omits it, not empty.
     */
    class InstalmentData(
        val dueInstalments: ArrayList<FeeTransaction>? = null,
        val upcomingInstalments: ArrayList<FeeTransaction>? = null,
        val paidInstalments: ArrayList<FeeTransaction>? = null
    )
}
