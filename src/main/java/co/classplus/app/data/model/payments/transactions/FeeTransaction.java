/*
 * Holds one fee instalment as Gson reads it from the server. Every field is private, has a getter
 * and has no setter, except isSelected, which setIsSelected changes for the list's selection. The
 * object crosses screens in a Parcel as a single JSON string, which writeToParcel writes and
 * CREATOR parses back.
 */
package co.classplus.app.data.model.payments.transactions;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/** One instalment of a student's fee record, as the server lists it; it travels in a parcel as JSON. */
public class FeeTransaction implements Parcelable {

    /** The student whose fee it is. */
    public static class Student {
        /**
         * Only Gson fills this from the JSON; there is no setter.
         */
        private String name;

        public String getName() {
            return name;
        }
    }

    private int id;
    private int userFeeId;
    private String transactionName;
    private int instalmentNumber;
    private Student student;
    private double discountedAmount;
    private int taxType;
    private double taxValue;
    private String dueDate;
    private String receiptDate;
    private String receiptUrl;
    private String remarks;
    private String paymentMode;
    private int isPaid;
    private int isActive;
    private int ezEMIActive;
    /**
     * Because it is transient, Gson leaves it out when writing and reading, so a parcelled copy
     * always comes back unselected (false).
     */
    private transient boolean isSelected;

    public int getId() { return id; }
    public int getUserFeeId() { return userFeeId; }
    public String getTransactionName() { return transactionName; }
    public int getInstalmentNumber() { return instalmentNumber; }
    public Student getStudent() { return student; }
    public double getDiscountedAmount() { return discountedAmount; }
    public int getTaxType() { return taxType; }
    public double getTaxValue() { return taxValue; }
    public String getDueDate() { return dueDate; }
    public String getReceiptDate() { return receiptDate; }
    public String getReceiptUrl() { return receiptUrl; }
    public String getRemarks() { return remarks; }
    public String getPaymentMode() { return paymentMode; }
    public int getIsPaid() { return isPaid; }
    public int getIsActive() { return isActive; }
    public int getEzEMIActive() { return ezEMIActive; }
    public boolean isSelected() { return isSelected; }
    public void setIsSelected(boolean selected) { isSelected = selected; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // One string carries every non-transient field, including the nested student, so
        // createFromParcel must read exactly that one string.
        dest.writeString(new Gson().toJson(this));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FeeTransaction> CREATOR = new Creator<FeeTransaction>() {
        @Override
        public FeeTransaction createFromParcel(Parcel source) {
            // Fields missing from the JSON keep Java defaults: 0, 0.0, null or false.
            return new Gson().fromJson(source.readString(), FeeTransaction.class);
        }

        @Override
        public FeeTransaction[] newArray(int size) {
            return new FeeTransaction[size];
        }
    };
}
