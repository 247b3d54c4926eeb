/*
 * Shows a user's fee instalments in a swipe-refreshable list and opens a bottom sheet of details
 * and actions when a row is tapped. onCreateView injects the presenter and attaches this view.
 * refreshData or reloadData then asks the presenter for payments, and the presenter answers
 * through showPaymentsData, showEmptyState, showLoading and hideLoading. Each tap builds a fresh
 * paid or unpaid sheet, fills it through fields the two sheets share, and wires actions that
 * launch other screens. The request codes of those screens are matched in onActivityResult to
 * reload the list when the user comes back.
 */
package app.payments.profile

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import co.classplus.app.data.model.payments.feerecord.FeeRecord
import co.classplus.app.data.model.payments.transactions.FeeTransaction
import co.classplus.app.data.model.studentprofile.MetaData
import co.classplus.app.data.model.studentprofile.Tab
import co.classplus.app.data.model.studentprofile.payments.PaymentsResponseModel
import co.classplus.app.ui.common.userprofile.paymentsfragment.paymentslisting.PaymentsListingActivity
import co.classplus.app.ui.student.payfee.PayFeeActivity
import co.classplus.app.ui.tutor.feemanagement.downloadreceipt.DownloadPaymentReceiptService
import co.classplus.app.ui.tutor.feemanagement.feerecord.FeeRecordActivity
import co.classplus.app.ui.tutor.feemanagement.feerecord.installments.PaymentsInstallmentsActivity
import co.classplus.app.ui.tutor.feemanagement.recordpayment.RecordPaymentActivity
import co.jarvis.seth.R
import app.enums.Constants
import app.enums.CountFormatter
import app.enums.CurrencyFormatter
import app.enums.DateUtils2
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import javax.inject.Inject
import co.jarvis.seth.databinding.FragmentPaymentsBinding
import feeaccess.FacultyAccessDialog
import analytics.Analytics
import com.google.gson.Gson
import base.BaseFragment

/**
 * Implements PaymentsView so the presenter can push data, the empty state and the loading state
 * back into this fragment.
 */
class PaymentsFragment : BaseFragment(), PaymentsView {

    /**
     * Set by injectDependencies at the start of onCreateView, so it is ready before setupViews or
     * any presenter callback uses it.
     */
    @Inject
    lateinit var presenter: PaymentsPresenter<PaymentsView>

    /**
     * Parses server due dates for the relative-date label in bindDueTransaction; it stays null
     * until setupViews runs.
     */
    private var dateFormat: SimpleDateFormat? = null
    private var adapter: PaymentsAdapter? = null
    /**
     * Assigned in onCreateView; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: FragmentPaymentsBinding
    /**
     * Rebuilt by createUnpaidSheet on every tap. nameView, installmentView, amountView and
     * notesView are shared with the paid sheet and point into whichever sheet was created last.
     */
    private var unpaidSheet: BottomSheetDialog? = null
    private var nameView: TextView? = null
    private var installmentView: TextView? = null
    private var dateView: TextView? = null
    private var amountView: TextView? = null
    private var dueDateView: TextView? = null
    private var notesView: TextView? = null
    private var editView: View? = null
    private var recordPaymentView: TextView? = null
    private var sendReminderView: TextView? = null
    private var payFeesView: TextView? = null
    private var payFeesEzCredView: LinearLayout? = null

    /**
     * Rebuilt by createPaidSheet; the four fields below it are set only there.
     */
    private var paidSheet: BottomSheetDialog? = null
    private var paymentModeView: TextView? = null
    private var receiptDateView: TextView? = null
    private var downloadReceiptView: TextView? = null
    private var viewRecordView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        injectDependencies()
        // The root is not attached here because the fragment manager adds the returned view
        // itself.
        binding = FragmentPaymentsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun setupViews(view: View) {
        // The pattern comes from PaymentsAdapter.SERVER_DATE and the zone is fixed to GMT, so a
        // server date string means the same instant on every device.
        dateFormat = SimpleDateFormat(PaymentsAdapter.SERVER_DATE, Locale.getDefault())
        dateFormat?.timeZone = TimeZone.getTimeZone("GMT")
        adapter = PaymentsAdapter()
        // Paid rows always open the paid sheet; unpaid rows split by role, with tutors getting
        // the due view (reminder and record actions) and everyone else the pay view.
        adapter?.setOnTransactionClickListener(object : PaymentsAdapter.OnTransactionClickListener {
            override fun onTransactionClick(feeTransaction: FeeTransaction) {
                try {
                    // Only the exact YES value counts as paid; any other isPaid value falls
                    // through to the unpaid branches.
                    if (feeTransaction.isPaid == Constants.YesNoInvalid.YES.getValue()) {
                        createPaidSheet()
                        bindPaidTransaction(feeTransaction)
                        paidSheet?.show()
                    } else if (presenter.isTutor) {
                        createUnpaidSheet()
                        bindDueTransaction(feeTransaction)
                        unpaidSheet?.show()
                    } else {
                        createUnpaidSheet()
                        bindUnpaidTransaction(feeTransaction)
                        unpaidSheet?.show()
                    }
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }
        })
        adapter?.setOnInstalmentClickListener(object : PaymentsAdapter.OnInstalmentClickListener {
            // Request code 1234 is in the set that onActivityResult reloads on. The user id and
            // tab category are passed as they are, possibly null.
            override fun onInstalmentClick(type: Int, title: String, instalments: String) {
                startActivityForResult(
                    PaymentsListingActivity.createIntent(
                        requireContext(),
                        type,
                        title,
                        instalments,
                        metaData?.userId,
                        tab?.tabCategory
                    ), 1234
                )
            }
        })
        binding.recycler.adapter = adapter
        binding.recycler.layoutManager = LinearLayoutManager(requireContext())
        // A swipe goes through reloadData, which fetches but, unlike refreshData, does not call
        // enableRefresh.
        binding.swipeRefresh.setOnRefreshListener { reloadData() }
        // The fetch runs during setup only when needsRefresh is set and isLoaded is false;
        // otherwise this method loads nothing.
        if (needsRefresh && !isLoaded) {
            refreshData()
        }
    }

    override fun refreshData() {
        // Requires metaData.userId and tab.tabCategory; the !! operators throw
        // NullPointerException if either is null.
        presenter.fetchPayments(
            metaData?.userId!!,
            tab?.tabCategory!!
        )
        // Only this path calls enableRefresh(true) after starting the fetch.
        enableRefresh(true)
    }

    private fun reloadData() {
        presenter.fetchPayments(
            metaData?.userId!!,
            tab?.tabCategory!!
        )
    }

    override fun showPaymentsData(data: PaymentsResponseModel.Data.ResponseData?) {
        showContent()
        // Null data or missing lists become empty ArrayLists, so the adapter always receives three
        // non-null lists; only the summary can arrive null. With data null the call is (null, [],
        // [], []).
        adapter?.updateData(
            data?.summary,
            data?.instalmentData?.dueInstalments ?: ArrayList(0),
            data?.instalmentData?.upcomingInstalments ?: ArrayList(0),
            data?.instalmentData?.paidInstalments ?: ArrayList(0)
        )
    }

    @SuppressLint("SetTextI18n")
    override fun showEmptyState() {
        // Hides the list and shows the empty view; showContent reverses both.
        binding.emptyState.root.visibility = View.VISIBLE
        binding.recycler.visibility = View.GONE
        // Tutors see an add-record button; parents and the fallback role see text only, with the
        // button hidden.
        if (presenter.isTutor) {
            binding.emptyState.title.setText(
                getString(R.string.no_payment_records)
            )
            binding.emptyState.subtitle.setText(
                getString(R.string.its_super_easy_and_convenient_manage_payments_online)
            )
            binding.emptyState.button.visibility = View.VISIBLE
            binding.emptyState.button.setText(
                getString(R.string.add_payment_record)
            )
            binding.emptyState.root.setOnClickListener { v: View? ->
                trackEvent(
                    "Profile_Payment_NewRecord_Click"
                )
            }
            // The checks run in order: without tutor access an error shows; with access but no fee
            // access, FacultyAccessDialog opens; with both, FeeRecordActivity starts with code
            // 991, which reloads the list on return.
            binding.emptyState.button.setOnClickListener { view: View? ->
                if (presenter.isTutorAccess) {
                    if (presenter.hasFeeAccess()) {
                        startActivityForResult(
                            Intent(
                                activity,
                                FeeRecordActivity::class.java
                            ), 991
                        )
                    } else {
                        FacultyAccessDialog().show(
                            childFragmentManager,
                            FacultyAccessDialog.TAG
                        )
                    }
                } else {
                    showErrorMessage(
                        R.string.faculty_access_error
                    )
                }
            }
        } else if (presenter.isParentView) {
            binding.emptyState.title.setText(
                getString(R.string.no_payment_records)
            )
            // The subtitle is blanked but stays visible here, while the final branch hides it
            // entirely.
            binding.emptyState.subtitle.setText("")
            binding.emptyState.button.visibility = View.GONE
        } else {
            binding.emptyState.title.setText(
                getString(R.string.you_dont_have_any_transactions_to_show)
            )
            binding.emptyState.button.visibility = View.GONE
            binding.emptyState.subtitle.visibility = View.GONE
        }
    }

    /**
     * Must run before bindDueTransaction or bindUnpaidTransaction, which write through the fields
     * assigned here. The layout is inflated with a null parent because the dialog becomes its
     * container.
     */
    private fun createUnpaidSheet() {
        unpaidSheet = BottomSheetDialog(requireContext())
        val view: View = layoutInflater.inflate(R.layout.layout_bottom_sheet_unpaid_upcoming_details, null)
        nameView = view.findViewById(R.id.tv_name)
        editView = view.findViewById(R.id.ll_edit)
        installmentView = view.findViewById(R.id.tv_installment)
        dateView = view.findViewById(R.id.tv_date)
        amountView = view.findViewById(R.id.tv_amount)
        dueDateView = view.findViewById(R.id.tv_due_date)
        notesView = view.findViewById(R.id.tv_notes)
        recordPaymentView = view.findViewById(R.id.tv_record_payment)
        sendReminderView = view.findViewById(R.id.tv_send_reminder)
        payFeesView = view.findViewById(R.id.tv_pay_fees)
        payFeesEzCredView = view.findViewById(R.id.ll_pay_fees_with_ez_cred)
        unpaidSheet?.setContentView(view)
    }

    /**
     * Builds a FeeRecord carrying only the id, taken from userFeeId, for the instalments screen.
     * Code 13222 reloads the list on return.
     */
    private fun openInstalments(transaction: FeeTransaction) {
        val record = FeeRecord()
        record.id = transaction.userFeeId
        val intent = Intent(activity, PaymentsInstallmentsActivity::class.java)
        intent.putExtra("param_fee_record", record)
        startActivityForResult(intent, 13222)
        unpaidSheet?.dismiss()
    }

    /**
     * Opens RecordPaymentActivity only for active instalments. The sheet is dismissed on both
     * outcomes, and code 4521 reloads on return.
     */
    private fun onRecordPaymentClick(transaction: FeeTransaction) {
        if (transaction.isActive == Constants.YesNoInvalid.YES.getValue()) {
            val intent = Intent(activity, RecordPaymentActivity::class.java)
            intent.putExtra("param_fee_transaction", transaction)
            startActivityForResult(intent, 4521)
        } else {
            showErrorMessage(R.string.make_instalment_active_first)
        }
        unpaidSheet?.dismiss()
    }

    /**
     * Hands the user fee id, transaction id and the presenter's reminderMessage to the presenter.
     * No activity is started, so onActivityResult does not reload the list.
     */
    private fun sendReminder(transaction: FeeTransaction) {
        if (transaction.isActive == Constants.YesNoInvalid.YES.getValue()) {
            presenter.sendReminder(
                transaction.userFeeId,
                transaction.id,
                presenter.reminderMessage
            )
        } else {
            showErrorMessage(R.string.make_instalment_active_first)
        }
        unpaidSheet?.dismiss()
    }

    /**
     * Wraps the single transaction in a list under "PARAM_TRANSACTIONS"; code 776 reloads the list
     * on return.
     */
    private fun onPayFeesClick(transaction: FeeTransaction) {
        if (transaction.isActive == Constants.YesNoInvalid.YES.getValue()) {
            val intent = Intent(activity, PayFeeActivity::class.java)
            val transactions = ArrayList<FeeTransaction?>()
            transactions.add(transaction)
            intent.putParcelableArrayListExtra("PARAM_TRANSACTIONS", transactions)
            startActivityForResult(intent, 776)
        } else {
            showErrorMessage(R.string.you_can_pay_fees_active_instalments_only)
        }
        unpaidSheet?.dismiss()
    }

    /**
     * Dismisses the sheet before the active check, whereas the other actions dismiss it
     * afterwards; the call goes to the presenter with only the transaction id.
     */
    private fun onEzCredPayClick(transaction: FeeTransaction) {
        unpaidSheet?.dismiss()
        if (transaction.isActive == Constants.YesNoInvalid.YES.getValue()) {
            presenter.openEzCredPayment(transaction.id)
        } else {
            showErrorMessage(getString(R.string.you_can_pay_fees_active_instalments_only))
        }
    }

    /**
     * Reassigns the four shared view fields to this sheet. The unpaid-only fields such as dateView
     * and payFeesView keep pointing at the last unpaid sheet.
     */
    private fun createPaidSheet() {
        paidSheet = BottomSheetDialog(requireContext())
        val view: View = layoutInflater.inflate(R.layout.layout_bottom_sheet_paid_details, null)
        nameView = view.findViewById(R.id.tv_name)
        installmentView = view.findViewById(R.id.tv_installment)
        paymentModeView = view.findViewById(R.id.tv_payment_mode)
        amountView = view.findViewById(R.id.tv_amount)
        receiptDateView = view.findViewById(R.id.tv_receipt_date)
        notesView = view.findViewById(R.id.tv_notes)
        downloadReceiptView = view.findViewById(R.id.tv_download_receipt)
        viewRecordView = view.findViewById(R.id.tv_view_record)
        paidSheet?.setContentView(view)
    }

    /**
     * A null or empty receiptUrl shows an error. With storage write permission, the URL goes to
     * DownloadPaymentReceiptService inside a nested bundle under "param_bundle". Without it,
     * permission is requested with code 3 and no download starts on this tap.
     */
    private fun downloadReceipt(transaction: FeeTransaction) {
        if (!TextUtils.isEmpty(transaction.receiptUrl)) {
            if (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val intent = Intent(activity, DownloadPaymentReceiptService::class.java)
                val bundle = Bundle()
                bundle.putString(
                    "param_download_url",
                    transaction.receiptUrl
                )
                intent.putExtra("param_bundle", bundle)
                requireActivity().startService(intent)
                showToast(R.string.receipt_being_downloaded_check_notification)
            } else {
                requestPermissions(
                    3,
                    *presenter.getPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                )
            }
        } else {
            showErrorMessage(getString(R.string.receipt_not_available_currently))
        }
    }

    /**
     * Tutor view of an unpaid instalment. It shows the student name, a relative due date, and an
     * amount taxed with presenter.taxRate rather than the transaction's own taxValue.
     */
    @Throws(ParseException::class)
    private fun bindDueTransaction(transaction: FeeTransaction) {
        nameView?.text = transaction.student.name
        installmentView?.text = String.format(
            Locale.getDefault(),
            getString(R.string.installment_name_number),
            transaction.transactionName,
            transaction.instalmentNumber
        )
        dateView?.let {
            // DateUtils.getRelativeTimeSpanString with day resolution turns a due date three days
            // ahead into text such as "In 3 days"; a parse failure propagates as ParseException to
            // the click listener.
            val date = dateFormat?.parse(transaction.dueDate)
            it.text =
                DateUtils.getRelativeTimeSpanString(date!!.time, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS)
        }
        val amount = CountFormatter.getAmountWithTax(
            transaction.discountedAmount,
            transaction.taxType,
            presenter.taxRate
        )
        amountView?.text =
            CurrencyFormatter.create().format(
                amount.toString()
            )
        // Reformats the same dueDate from SERVER_DATE to DateUtils2.FORMAT_DATE for the absolute
        // date line.
        dueDateView?.text =
            DateUtils2.convertDateFormat(
                transaction.dueDate,
                PaymentsAdapter.SERVER_DATE,
                DateUtils2.FORMAT_DATE
            )
        // The "%s%s" format adds no separator, so remarks "late" render as the notes_with_colon
        // string followed directly by "late".
        if (!TextUtils.isEmpty(transaction.remarks)) {
            notesView?.visibility = View.VISIBLE
            notesView?.text = String.format(
                Locale.getDefault(),
                "%s%s",
                getString(R.string.notes_with_colon),
                transaction.remarks
            )
        } else {
            notesView?.visibility = View.GONE
        }
        // Each listener captures this transaction, and since the sheet is rebuilt per tap no
        // listener from an earlier row survives.
        editView?.setOnClickListener { view: View? -> openInstalments(transaction) }
        recordPaymentView?.setOnClickListener { view: View? -> onRecordPaymentClick(transaction) }
        sendReminderView?.setOnClickListener { view: View? -> sendReminder(transaction) }
        // The payer button is hidden in the tutor view, while the edit, record and reminder
        // actions keep their layout visibility.
        payFeesView?.visibility = View.GONE
    }

    /**
     * Payer view of an unpaid instalment. It shows the transaction name, hides the relative date,
     * and taxes the amount with the transaction's own taxValue.
     */
    private fun bindUnpaidTransaction(transaction: FeeTransaction) {
        nameView?.text = transaction.transactionName
        installmentView?.text =
            String.format(Locale.getDefault(), getString(R.string.installment_number), transaction.instalmentNumber)
        dateView?.visibility = View.GONE
        val amount = CountFormatter.getAmountWithTax(
            transaction.discountedAmount,
            transaction.taxType,
            transaction.taxValue
        )
        amountView?.text =
            CurrencyFormatter.create().format(
                amount.toString()
            )
        dueDateView?.text =
            DateUtils2.convertDateFormat(
                transaction.dueDate,
                PaymentsAdapter.SERVER_DATE,
                DateUtils2.FORMAT_DATE
            )
        if (!TextUtils.isEmpty(transaction.remarks)) {
            notesView?.visibility = View.VISIBLE
            notesView?.text = String.format(
                Locale.getDefault(),
                "%s%s",
                getString(R.string.notes_with_colon),
                transaction.remarks
            )
        } else {
            notesView?.visibility = View.GONE
        }
        // Hides the tutor-only actions so that only payment options remain.
        editView?.visibility = View.GONE
        recordPaymentView?.visibility = View.GONE
        sendReminderView?.visibility = View.GONE
        // Defaults to the plain pay label. When ezEMIActive is YES, the label switches to
        // pay_full_fees and the second payment row is shown with its own handler.
        payFeesView?.text = getString(R.string.pay_fees)
        if (transaction.ezEMIActive == Constants.YesNoInvalid.YES.getValue()) {
            payFeesView?.text = getString(R.string.pay_full_fees)
            payFeesEzCredView?.visibility = View.VISIBLE
            payFeesEzCredView?.setOnClickListener { view: View? -> onEzCredPayClick(transaction) }
        } else {
            payFeesEzCredView?.visibility = View.GONE
        }
        payFeesView?.visibility = View.VISIBLE
        payFeesView?.setOnClickListener { view: View? -> onPayFeesClick(transaction) }
    }

    /**
     * Tutors see the student name with the instalment name and number; other roles see only the
     * transaction name and number.
     */
    private fun bindPaidTransaction(transaction: FeeTransaction) {
        if (presenter.isTutor) {
            nameView?.text = transaction.student.name
            installmentView?.text = String.format(
                Locale.getDefault(),
                getString(R.string.installment_name_number),
                transaction.transactionName,
                transaction.instalmentNumber
            )
        } else {
            nameView?.text = transaction.transactionName
            installmentView?.text =
                String.format(Locale.getDefault(), getString(R.string.installment_number), transaction.instalmentNumber)
        }
        // The payment mode is inserted into the paid_by_paymentmode string.
        paymentModeView?.text = String.format(
            Locale.getDefault(),
            getString(R.string.paid_by_paymentmode),
            transaction.paymentMode
        )
        val amount = CountFormatter.getAmountWithTax(
            transaction.discountedAmount,
            transaction.taxType,
            transaction.taxValue
        )
        amountView?.text =
            CurrencyFormatter.create().format(
                amount.toString()
            )
        // Uses receiptDate rather than dueDate, converted with the same pattern pair as the unpaid
        // sheets.
        receiptDateView?.text =
            DateUtils2.convertDateFormat(
                transaction.receiptDate,
                PaymentsAdapter.SERVER_DATE,
                DateUtils2.FORMAT_DATE
            )
        if (!TextUtils.isEmpty(transaction.remarks)) {
            notesView?.visibility = View.VISIBLE
            notesView?.text = String.format(
                Locale.getDefault(),
                "%s%s",
                getString(R.string.notes_with_colon),
                transaction.remarks
            )
        } else {
            notesView?.visibility = View.GONE
        }
        // Each tap logs the "Profile_Course Receipt" event with an empty property map before the
        // download is attempted.
        downloadReceiptView?.setOnClickListener { view: View? ->
            Analytics.track("Profile_Course Receipt", HashMap<String, Any>(), requireContext())
            // Both branches download the receipt the same way.
            if (presenter.isTutor) {
                downloadReceipt(
                    transaction
                )
            } else {
                downloadReceipt(
                    transaction
                )
            }
            paidSheet?.dismiss()
        }
        // Only tutors get the link to the full record; other roles have it hidden.
        if (presenter.isTutor) {
            viewRecordView?.visibility = View.VISIBLE
            // Follows the same path as openInstalments, with request code 13222, but dismisses the
            // paid sheet instead of the unpaid one.
            viewRecordView?.setOnClickListener { view: View? ->
                val record = FeeRecord()
                record.id = transaction.userFeeId
                val intent = Intent(activity, PaymentsInstallmentsActivity::class.java)
                intent.putExtra("param_fee_record", record)
                startActivityForResult(intent, 13222)
                paidSheet?.dismiss()
            }
        } else {
            viewRecordView?.visibility = View.GONE
        }
    }

    override fun showLoading() {
        // Sets the spinner only when its state would change; hideLoading mirrors this.
        if (!binding.swipeRefresh.isRefreshing) binding.swipeRefresh.isRefreshing = true
    }

    override fun hideLoading() {
        if (binding.swipeRefresh.isRefreshing) binding.swipeRefresh.isRefreshing = false
    }

    private fun showContent() {
        binding.emptyState.root.visibility = View.GONE
        binding.recycler.visibility = View.VISIBLE
    }

    /**
     * Codes 4521 (record payment), 776 (pay fees), 13222 (instalments), 991 (new fee record) and
     * 1234 (listing) reload the list whatever the resultCode. Permission code 3 is not among them.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == 4521 || requestCode == 776 || requestCode == 13222 || requestCode == 991 || requestCode == 1234) {
            reloadData()
        }
    }

    // Only reads the user id; no event is sent.
    private fun trackEvent(s: String) {
        // Copies the property into a local so the null check and the read see the same value.
        val metaData = this.metaData
        if (metaData != null) metaData.userId
    }

    /**
     * The presenter is released with the view, and its open sheets go; onCreateView injects again
     * and reattaches.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        unpaidSheet?.dismiss()
        paidSheet?.dismiss()
        presenter.release()
    }

    companion object {
        /**
         * The tab travels as JSON text rather than a Parcelable, so BaseFragment.tab needs to decode it the
         * same way.
         */
        fun newInstance(data: MetaData?, tab: Tab): PaymentsFragment {
            val args = Bundle()
            // MetaData goes in as a Parcelable under BaseFragment's key, which refreshData reads
            // back through metaData.
            args.putParcelable(BaseFragment.metaDataKey(), data)
            args.putString(BaseFragment.tabKey(), Gson().toJson(tab, Tab::class.java))
            val fragment = PaymentsFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Injection must come before attachView because presenter is lateinit until inject assigns it.
     * This runs on every onCreateView and pairs with release in onDestroyView.
     */
    private fun injectDependencies() {
        getFragmentComponent().inject(this)
        presenter.attachView(this)
    }
}
