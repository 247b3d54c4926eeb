/*
 * Shows one instalment group that arrives as a JSON string in the intent. Gson decodes the list,
 * and the group type picks one of two adapters. For the paid group, a tapped row opens the fee
 * record's installments screen. For the due and upcoming groups, a tapped row opens the pay screen
 * with that single transaction. The screen builds its RecyclerView in code and makes no network
 * call of its own.
 */
package co.classplus.app.ui.common.userprofile.paymentsfragment.paymentslisting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.payments.profile.PaymentsAdapter
import co.classplus.app.ClassplusApplication
import co.classplus.app.data.model.payments.feerecord.FeeRecord
import co.classplus.app.data.model.payments.transactions.FeeTransaction
import co.classplus.app.ui.base.BaseAppActivity
import co.classplus.app.ui.student.payfee.PayFeeActivity
import co.classplus.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import mvp.MvpPresenter
import mvp.MvpView
import app.ui.fees.FeeTransactionAdapter as PaidTransactionAdapter
import fees.ui.FeeTransactionAdapter as InstalmentAdapter

/**
 * One group of a student's instalments (PaymentsAdapter's due, upcoming or paid), passed as JSON:
 * paid ones with their receipts (app.ui.fees' list; a row opens its fee record), the others with
 * their due dates, the due ones overdue (fees.ui's list; a row opens the pay screen).
 */
class PaymentsListingActivity : BaseAppActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(PARAM_TITLE)
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        setContentView(list)
        // The TypeToken keeps the generic element type, so Gson builds FeeTransaction objects
        // rather than plain maps.
        val instalments: ArrayList<FeeTransaction> =
            Gson().fromJson(intent.getStringExtra(PARAM_INSTALMENTS), object : TypeToken<ArrayList<FeeTransaction>>() {}.type)
        // A missing type falls back to the due group, which also turns on the due flag passed to
        // the instalment adapter.
        val type = intent.getIntExtra(PARAM_TYPE, PaymentsAdapter.TYPE_DUE)
        list.adapter = if (type == PaymentsAdapter.TYPE_PAID) {
            // The FeeRecord is built from the transaction's userFeeId alone, so the installments
            // screen gets only that id.
            PaidTransactionAdapter(this, instalments, { transaction ->
                startActivity(Intent(this, PaymentsInstallmentsActivity::class.java).putExtra("param_fee_record", FeeRecord(transaction.userFeeId)))
            }, true)
        } else {
            val apiService = (application as ClassplusApplication).apiService
            // The instalment adapter asks a presenter for the org's tax value; this minimal
            // presenter answers from the stored org details, or 0.0 when they are absent.
            val taxSource = object : MvpPresenter<MvpView> {
                override fun getOrgTaxValue() = apiService.orgDetails?.taxValue ?: 0.0
            }
            // The flag argument after the listener is true only for the due group; the upcoming
            // group passes false.
            InstalmentAdapter(this, instalments, object : InstalmentAdapter.SelectionListener {
                // Selection-mode changes are ignored, so a tapped row only opens the pay screen.
                override fun onSelectionModeChanged(selectionMode: Boolean) = Unit

                override fun onTransactionClicked(transaction: FeeTransaction) {
                    startActivity(Intent(this@PaymentsListingActivity, PayFeeActivity::class.java)
                        .putParcelableArrayListExtra("PARAM_TRANSACTIONS", arrayListOf(transaction)))
                }
            }, type == PaymentsAdapter.TYPE_DUE, true, taxSource)
        }
    }

    companion object {
        const val PARAM_TYPE = "PARAM_TYPE"
        const val PARAM_TITLE = "PARAM_TITLE"
        const val PARAM_INSTALMENTS = "PARAM_INSTALMENTS"

        /**
         * The instalments argument must be the JSON list decoded in onCreate, and the title
         * becomes the screen title.
         */
        fun createIntent(context: Context, type: Int, title: String, instalments: String, userId: Int?, tabCategory: Int?): Intent =
            Intent(context, PaymentsListingActivity::class.java).putExtra(PARAM_TYPE, type).putExtra(PARAM_TITLE, title)
                .putExtra(PARAM_INSTALMENTS, instalments).putExtra("PARAM_USER_ID", userId).putExtra("PARAM_TAB_CATEGORY", tabCategory)
    }
}
