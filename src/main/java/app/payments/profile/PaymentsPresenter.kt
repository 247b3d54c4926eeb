package app.payments.profile

import app.enums.Constants.UserRole
import co.classplus.app.ui.base.BasePresenter
import co.classplus.app.ui.student.payfee.EzCredPayment
import co.jarvis.seth.R
import com.google.gson.JsonObject
import data.ApiService
import io.reactivex.disposables.CompositeDisposable
import mvp.MvpPresenter
import schedulers.SchedulerProvider
import javax.inject.Inject

/**
 * The profile's payments tab: a student's instalments, and what the signed-in user may do with
 * them. [isTutor] is a tutor looking at the student's profile, who manages its fees: with tutor access
 * (a tutor who is no faculty) and fee access (the tutor's "feeAccess").
 */
class PaymentsPresenter<V : PaymentsView> @Inject constructor(
    dataManager: ApiService,
    schedulerProvider: SchedulerProvider,
    compositeDisposable: CompositeDisposable
) : BasePresenter<V>(dataManager, schedulerProvider, compositeDisposable), MvpPresenter<V> {

    private fun session() = dataManager.session

    /**
     * With no session, or no "type" in it, every role check here is false.
     */
    val isTutor: Boolean
        get() = session()?.get("type")?.asInt == UserRole.TUTOR.value

    val isParentView: Boolean
        get() = session()?.get("type")?.asInt == UserRole.PARENT.value

    /**
     * A missing "premiumType" counts as tutor access; only "faculty" removes it.
     */
    val isTutorAccess: Boolean
        get() = isTutor && session()?.get("premiumType")?.asString != "faculty"

    /**
     * Only a "feeAccess" of exactly 1 grants fee access.
     */
    fun hasFeeAccess() = session()?.get("feeAccess")?.asInt == 1

    /** The reminder's text; the server sends its own when none is given. */
    val reminderMessage: String? = null

    /**
     * Falls back to 0.0 when the org details or their tax value are missing.
     */
    val taxRate: Double
        get() = dataManager.orgDetails?.taxValue ?: 0.0

    override fun getOrgTaxValue() = taxRate

    fun getPermissions(vararg permissions: String): Array<String> = arrayOf(*permissions)

    fun fetchPayments(userId: Int, tabCategory: Int) {
        view.showLoading()
        compositeDisposable.add(dataManager.getPayments(dataManager.authToken, userId, tabCategory)
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({
                if (!isViewAttached()) return@subscribe
                view.hideLoading()
                val instalments = it.data?.responseData?.instalmentData
                // The empty state needs all three lists null or empty. One non-empty list is
                // enough to show the data.
                if (listOf(instalments?.dueInstalments, instalments?.upcomingInstalments, instalments?.paidInstalments).all { list -> list.isNullOrEmpty() }) {
                    view.showEmptyState()
                } else {
                    view.showPaymentsData(it.data?.responseData)
                }
            }, { handleError(it) }))
    }

    fun sendReminder(userFeeId: Int, transactionId: Int, message: String?) {
        // A null message is added as a JSON null under "message".
        compositeDisposable.add(dataManager.sendFeeReminder(dataManager.authToken, userFeeId, transactionId, JsonObject().apply { addProperty("message", message) })
            .subscribeOn(schedulerProvider.io()).observeOn(schedulerProvider.ui())
            .subscribe({ if (isViewAttached()) view.showToast(R.string.reminder_sent) }, { handleError(it) }))
    }

    /** Pays the instalment through EzCred's EMI, a billing service; an unpaid answer says so. */
    fun openEzCredPayment(transactionId: Int) {
        // Only a false result from pay shows the toast.
        if (!EzCredPayment.pay(transactionId)) view.showToast(R.string.payment_not_completed)
    }

    fun release() = detachView()
}
