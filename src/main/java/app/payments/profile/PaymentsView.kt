package app.payments.profile

import co.classplus.app.data.model.studentprofile.payments.PaymentsResponseModel
import mvp.MvpView

/** The profile's payments tab, as its presenter drives it. */
interface PaymentsView : MvpView {
    /**
     * Receives the response's data, which may be null.
     */
    fun showPaymentsData(data: PaymentsResponseModel.Data.ResponseData?)

    /**
     * Called when the due, upcoming and paid lists are all null or empty.
     */
    fun showEmptyState()
}
