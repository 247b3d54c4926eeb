/*
 * Shows fee transactions in a RecyclerView, binding each row's name, tax-inclusive amount,
 * instalment label, due-date text and EMI badge. The selectable flag switches between transaction
 * name with its own tax value and student name with the presenter's organisation tax value. While
 * the selected set is empty, a click reports the transaction to the listener. Once the set holds
 * entries, clicks toggle active rows, and the listener hears when the set empties again. Because
 * an empty set routes clicks to onTransactionClicked, the first selected entry must be added from
 * outside through the public set.
 */
package fees.ui;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.classplus.app.data.model.payments.transactions.FeeTransaction;
import co.jarvis.seth.R;

import mvp.MvpPresenter;
import mvp.MvpView;

import app.enums.Constants;
import app.enums.CountFormatter;
import app.enums.CurrencyFormatter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import co.jarvis.seth.databinding.ItemFeeTransactionBinding;

public class FeeTransactionAdapter extends RecyclerView.Adapter<FeeTransactionAdapter.ViewHolder> {

    /**
     * Stored by reference, so addTransactions and clearTransactions change the list the caller
     * passed in.
     */
    public ArrayList<FeeTransaction> transactions;
    public LayoutInflater inflater;
    public SimpleDateFormat dateFormat;
    public Context context;
    /**
     * Captured once at construction, so relative due dates are measured from that moment, not from
     * each bind.
     */
    public long referenceTime;
    public boolean highlightOverdue;
    public boolean selectable;
    /**
     * A HashSet, so membership relies on FeeTransaction's equals and hashCode, and iteration order
     * is unspecified.
     */
    public HashSet<FeeTransaction> selected;
    /**
     * Consulted only in non-selectable mode, to supply the organisation tax value for the amount.
     */
    public MvpPresenter<? extends MvpView> taxSource;
    public SelectionListener listener;

    public FeeTransactionAdapter(Context context, ArrayList<FeeTransaction> transactions,
                          SelectionListener listener, boolean highlightOverdue, boolean selectable,
                          MvpPresenter<? extends MvpView> taxSource) {
        this.context = context;
        this.highlightOverdue = highlightOverdue;
        this.transactions = transactions;
        inflater = LayoutInflater.from(context);
        referenceTime = System.currentTimeMillis();
        this.listener = listener;
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
        // The trailing Z in the pattern is a quoted literal, so setting GMT is what makes the
        // timestamp read as UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.taxSource = taxSource;
        this.selectable = selectable;
        selected = new HashSet<>();
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        FeeTransaction transaction = transactions.get(position);

        // All three conditions must hold for the highlight. Otherwise the row's flag is reset to
        // false, which clears stale flags after clearSelection empties the set.
        if (selectable && selected.size() > 0 && transaction.isSelected()) {
            holder.binding.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryWith10Alpha));
        } else {
            holder.binding.itemLayout.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
            transaction.setIsSelected(false);
        }

        if (selectable) {
            holder.binding.tvName.setText(transaction.getTransactionName());
        }
        else {
            holder.binding.tvName.setText(transaction.getStudent().getName());
        }

        // Both branches take the discounted amount and tax type; they differ only in where the tax
        // value comes from.
        double s = selectable ? CountFormatter.getAmountWithTax(transaction.getDiscountedAmount(),
                transaction.getTaxType(), transaction.getTaxValue()) :
                CountFormatter.getAmountWithTax(transaction.getDiscountedAmount(),
                transaction.getTaxType(),
                taxSource.getOrgTaxValue());
        // The amount is turned into a String before formatting, so the formatter receives the
        // double's decimal text.
        holder.binding.tvAmount.setText(CurrencyFormatter.Companion.create()
                .format(String.valueOf(s)));

        if (selectable) {
            holder.binding.tvInstalment.setText(String.format(Locale.getDefault(),
                    context.getString(R.string.installment_number),
                    transaction.getInstalmentNumber()));
        }
        else {
            holder.binding.tvInstalment.setText(String.format(Locale.getDefault(),
                    context.getString(R.string.installment_name_number),
                    transaction.getTransactionName(), transaction.getInstalmentNumber()));
        }

        // Active rows use black text and inactive rows use secondary text, covering both the
        // amount and the name.
        if (transaction.getIsActive() == Constants.YesNoInvalid.YES.getValue()) {
            holder.binding.tvAmount.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.binding.tvName.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
        else {
            holder.binding.tvAmount.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
            holder.binding.tvName.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
        }

        // The flag colours every row's due date alike, whatever each transaction's own date is.
        if (highlightOverdue) {
            holder.binding.tvDueDate.setTextColor(ContextCompat.getColor(context, R.color.red3));
        }
        else {
            holder.binding.tvDueDate.setTextColor(ContextCompat.getColor(context, R.color.colorSecondaryText));
        }

        if (transaction.getIsActive() == Constants.YesNoInvalid.YES.getValue()) {
            try {
                // Uses day granularity, e.g. "in 3 days" or "2 days ago" relative to
                // referenceTime. On a ParseException the trace is printed and the due-date text is
                // not set here.
                holder.binding.tvDueDate.setText(DateUtils.getRelativeTimeSpanString(dateFormat.parse(transaction.getDueDate())
                        .getTime(), referenceTime, DateUtils.DAY_IN_MILLIS));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        else {
            // Inactive rows show the inactive status name followed by the instalment string
            // instead of a date.
            holder.binding.tvDueDate.setText(Constants.ActiveStatus.INACTIVE.getName()
                    .concat(context.getString(R.string.Instalment)));
        }

        // Only the last row hides the divider and shows the bottom spacer. Both branches set both
        // views so recycled rows are reset.
        if (position == transactions.size() - 1) {
            holder.binding.divider.setVisibility(View.GONE);
            holder.binding.footer.bottomSpace.setVisibility(View.VISIBLE);
        }
        else {
            holder.binding.divider.setVisibility(View.VISIBLE);
            holder.binding.footer.bottomSpace.setVisibility(View.GONE);
        }

        // Both branches set the badge visibility, so a recycled row never keeps the previous
        // transaction's badge.
        if (transaction.getEzEMIActive() == Constants.YesNoInvalid.YES.getValue()) {
            holder.binding.tvEzEmi.setVisibility(View.VISIBLE);
        }
        else {
            holder.binding.tvEzEmi.setVisibility(View.GONE);
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemFeeTransactionBinding binding = ItemFeeTransactionBinding.inflate(inflater, parent, false);
        return new ViewHolder(binding);
    }

    public void addTransactions(ArrayList<FeeTransaction> transactions) {
        // Appends and refreshes the whole list, so every visible row rebinds.
        this.transactions.addAll(transactions);
        notifyDataSetChanged();
    }

    public void clearTransactions() {
        this.transactions.clear();
        notifyDataSetChanged();
    }

    public void clearSelection() {
        // Empties the set without notifying or resetting flags; rows drop their highlight and flag
        // only when next bound.
        selected.clear();
    }

    public ArrayList<FeeTransaction> getSelectedTransactions() {
        // Returns a copy, so later toggles do not change the returned list; its order follows the
        // HashSet.
        return new ArrayList<>(selected);
    }

    /**
     * ViewHolder used to display a fee transaction row
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public ItemFeeTransactionBinding binding;

        public ViewHolder(ItemFeeTransactionBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            // The whole row is the click target.
            this.binding.itemLayout.setOnClickListener(this::onViewClicked);
        }

        private void onViewClicked(android.view.View clickedView) {
            onItemClicked();
        }

        public void onItemClicked() {
            // An empty set means normal mode: the click is forwarded only if a listener exists and
            // the holder still has a position.
            if (selected.size() == 0) {
                if (listener != null && getAdapterPosition() != RecyclerView.NO_POSITION)
                    listener.onTransactionClicked(transactions.get(getAdapterPosition()));
            }
            else {
                // In selection mode a click toggles the selection of active transactions
                int position = getAdapterPosition();
                // Inactive rows and detached holders are ignored in selection mode. A toggle flips
                // the flag and the set entry together, then rebinds just that row.
                if (position != RecyclerView.NO_POSITION && transactions.get(position).getIsActive() ==
                        Constants.YesNoInvalid.YES.getValue()) {
                    if (transactions.get(position).isSelected()) {
                        transactions.get(position).setIsSelected(false);
                        selected.remove(transactions.get(position));
                    }
                    else {
                        transactions.get(position).setIsSelected(true);
                        selected.add(transactions.get(position));
                    }
                    notifyItemChanged(position);
                }
                // Checked after every selection-mode click, so deselecting the last entry switches
                // the listener back out of selection mode.
                if (selected.size() == 0) {
                    if (listener != null)
                        listener.onSelectionModeChanged(false);
                }
            }
        }
    }

    /**
     * Receives a plain click in normal mode, and a false mode change when selection empties
     * through a click.
     */
    public interface SelectionListener {
        void onSelectionModeChanged(boolean selectionMode);
        void onTransactionClicked(FeeTransaction transaction);
    }
}
