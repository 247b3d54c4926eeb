/*
 * Fills a RecyclerView with fee-transaction rows from a list the adapter keeps and appends to, and
 * reports the tapped row's transaction to a click listener. onCreateViewHolder inflates each row's
 * binding, and its holder wires the row click. onBindViewHolder fills in the name, tax-inclusive
 * amount, instalment text, receipt date and payment-mode icon for the row's position. One flag
 * chosen at construction decides whether rows lead with the transaction name or the student's
 * name. The last row swaps its divider for a footer, so every change to the list triggers a full
 * rebind.
 */
package app.ui.fees;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import co.classplus.app.data.model.payments.transactions.FeeTransaction;
import co.jarvis.seth.R;

import java.util.ArrayList;
import java.util.Locale;

import app.enums.Constants;
import app.enums.CountFormatter;
import app.enums.CurrencyFormatter;
import app.enums.DateUtils2;
import app.enums.ImageLoader;

import resources.ResourceUtils;

import co.jarvis.seth.databinding.ItemFeeTransactionBinding;

public class FeeTransactionAdapter extends RecyclerView.Adapter<FeeTransactionAdapter.TransactionViewHolder> {

    public Context context;
    public LayoutInflater inflater;
    /**
     * Kept by reference, not copied, so addTransactions and clearTransactions also change the
     * caller's list.
     */
    public ArrayList<FeeTransaction> transactions;
    public OnTransactionClickListener listener;
    /**
     * When true, the name slot shows the transaction name and the instalment line shows only its
     * number. When false, the name slot shows the student and the instalment line combines the
     * transaction name and number.
     */
    public boolean showInstalmentNumberOnly;

    public interface OnTransactionClickListener {
        void onTransactionClick(FeeTransaction transaction);
    }

    public FeeTransactionAdapter(Context context, ArrayList<FeeTransaction> transactions, OnTransactionClickListener listener, boolean showInstalmentNumberOnly) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.transactions = transactions;
        this.listener = listener;
        this.showInstalmentNumberOnly = showInstalmentNumberOnly;
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    public void addTransactions(ArrayList<FeeTransaction> transactions) {
        this.transactions.addAll(transactions);
        // A full refresh is needed rather than an insert notice: the row that was last before the
        // append must get its divider back and lose its footer.
        notifyDataSetChanged();
    }

    public void clearTransactions() {
        this.transactions.clear();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int position) {
        // Reads the same flag twice below, once for the name slot and once for the instalment
        // line, so both always switch together.
        FeeTransaction transaction = transactions.get(position);
        if (showInstalmentNumberOnly) {
            holder.binding.tvName.setText(transaction.getTransactionName());
        } else
            holder.binding.tvName.setText(transaction.getStudent().getName());
        // Tax is added to the discounted amount according to its tax type and value. The sum is
        // turned into a string with String.valueOf before the currency formatter sees it.
        holder.binding.tvAmount.setText(CurrencyFormatter.Companion.create().format(String.valueOf(CountFormatter.getAmountWithTax(transaction.getDiscountedAmount(), transaction.getTaxType(), transaction.getTaxValue()))));

        if (showInstalmentNumberOnly)
            holder.binding.tvInstallment.setText(String.format(Locale.getDefault(), context.getString(R.string.installment_number), transaction.getInstalmentNumber()));
        else
            holder.binding.tvInstallment.setText(String.format(Locale.getDefault(), context.getString(R.string.installment_name_number), transaction.getTransactionName(), transaction.getInstalmentNumber()));

        // Receipt timestamps arrive in ISO form with milliseconds and a literal Z. They are shown
        // as a two-digit day, the full month name and a four-digit year.
        holder.binding.tvDate.setText(DateUtils2.Companion.convertDateFormat(transaction.getReceiptDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "dd MMMM yyyy"));

        // Only the cash mode gets the cash icon; every other mode falls back to the card icon.
        if (transaction.getPaymentMode().equals(Constants.PaymentMode.CASH.getValue()))
            ImageLoader.loadImage(holder.binding.ivPaymentMode, null, ResourceUtils.getDrawable(context, R.drawable.ic_cash));
        else
            ImageLoader.loadImage(holder.binding.ivPaymentMode, null, ResourceUtils.getDrawable(context, R.drawable.ic_card_cp));

        // With 3 rows, position 2 shows the footer and positions 0 and 1 show dividers. Both
        // branches set both views because a recycled holder keeps whatever the previous row left.
        if (position == transactions.size() - 1) {
            holder.binding.divider.setVisibility(View.GONE);
            holder.binding.layoutFooter.footerView.setVisibility(View.VISIBLE);
        } else {
            holder.binding.divider.setVisibility(View.VISIBLE);
            holder.binding.layoutFooter.footerView.setVisibility(View.GONE);
        }
    }

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemFeeTransactionBinding binding = ItemFeeTransactionBinding.inflate(inflater, parent, false);
        return new TransactionViewHolder(binding);
    }

    public class TransactionViewHolder extends RecyclerView.ViewHolder {
        public ItemFeeTransactionBinding binding;

        public TransactionViewHolder(ItemFeeTransactionBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            binding.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick();
                }
            });
        }

        public void onItemClick() {
            // Uses the position at click time, so rows added or cleared after binding still map to
            // the right transaction; a row on its way out has none.
            if (getAbsoluteAdapterPosition() == RecyclerView.NO_POSITION) return;
            listener.onTransactionClick(transactions.get(getAbsoluteAdapterPosition()));
        }
    }
}
