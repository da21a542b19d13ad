/*
 * A mutable refund-transaction record that implements RefundTransaction, with each field filled
 * through its setter and read back through the matching interface getter. No field is checked or
 * derived from another, so whoever builds the object keeps amount, currency, status and status
 * details consistent.
 */
package io.mpos.shared.transactions;

import io.mpos.transactions.Currency;
import io.mpos.transactions.RefundTransaction;
import io.mpos.transactions.RefundTransactionCode;
import io.mpos.transactions.TransactionStatus;
import io.mpos.transactions.TransactionStatusDetails;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;

public class DefaultRefundTransaction implements RefundTransaction {

    private String mIdentifier = null;
    /**
     * Stays 0 until setCreatedTimestamp is called; no unit or range is enforced here.
     */
    private long mCreatedTimestamp = 0;
    /**
     * Amount, currency and code have no default and read back as null until set.
     */
    private BigDecimal mAmount;
    private Currency mCurrency;
    /**
     * Type starts as UNKNOWN and status as INITIALIZED, so a freshly built object reports these
     * until the setters replace them.
     */
    private TransactionType mType = TransactionType.UNKNOWN;
    private RefundTransactionCode mCode;
    private TransactionStatus mStatus = TransactionStatus.INITIALIZED;
    /**
     * A details object exists from construction, so getStatusDetails returns non-null unless
     * setStatusDetails is given null.
     */
    private TransactionStatusDetails mStatusDetails = new DefaultTransactionStatusDetails();


    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public long getCreatedTimestamp() {
        return mCreatedTimestamp;
    }

    @Override
    public BigDecimal getAmount() {
        return mAmount;
    }

    @Override
    public Currency getCurrency() {
        return mCurrency;
    }

    @Override
    public TransactionType getType() {
        return mType;
    }

    @Override
    public RefundTransactionCode getCode() {
        return mCode;
    }

    @Override
    public TransactionStatus getStatus() {
        return mStatus;
    }

    @Override
    public TransactionStatusDetails getStatusDetails() {
        return mStatusDetails;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    public void setCreatedTimestamp(long createdTimestamp) {
        mCreatedTimestamp = createdTimestamp;
    }

    public void setAmount(BigDecimal amount) {
        mAmount = amount;
    }

    public void setCurrency(Currency currency) {
        mCurrency = currency;
    }

    public void setType(TransactionType type) {
        mType = type;
    }

    public void setCode(RefundTransactionCode code) {
        mCode = code;
    }

    /**
     * Changing the status leaves mStatusDetails untouched; callers update both when they belong
     * together.
     */
    public void setStatus(TransactionStatus status) {
        mStatus = status;
    }

    public void setStatusDetails(TransactionStatusDetails statusDetails) {
        mStatusDetails = statusDetails;
    }

    @Override
    public String toString() {
        // Prints every field, so null amount, currency or code show up as the text null.
        return "DefaultRefundTransaction{" +
                "mIdentifier='" + mIdentifier + '\'' +
                ", mCreatedTimestamp=" + mCreatedTimestamp +
                ", mAmount=" + mAmount +
                ", mCurrency=" + mCurrency +
                ", mType=" + mType +
                ", mCode=" + mCode +
                ", status=" + mStatus +
                ", mStatusDetails=" + mStatusDetails +
                '}';
    }
}
