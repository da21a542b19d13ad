/*
 * Mutable value object behind TransactionParameters, filled either from another
 * TransactionParameters or from a charge, refund or capture builder, with each builder constructor
 * setting the matching parameters type. Builder constructors read package-private builder fields
 * directly, and fields a constructor does not assign stay null, or false for mAutoCapture. Setters
 * exist for every field except the parameters type and the auto-capture flag. equals and hashCode
 * cover every field, so two instances of the same class holding the same values are equal and hash
 * alike.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class DefaultTransactionParameters implements TransactionParameters {

    protected Type mParametersType;
    protected BigDecimal mAmount;
    protected Currency mCurrency;
    protected TransactionType mType;
    protected boolean mAutoCapture;
    protected String mSubject;
    protected String mCustomIdentifier;
    protected String mReferencedTransactionIdentifier;
    protected String mStatementDescriptor;
    protected BigDecimal mApplicationFee;
    protected BigDecimal mIncludedTipAmount;
    protected Map<String, String> mMetadata;

    /**
     * Reachable only from subclasses and this package; leaves every reference field null and
     * mAutoCapture false.
     */
    protected DefaultTransactionParameters() {
    }

    /**
     * @exclude
     * @param transactionParameters The transaction parameters underlying this default implementation.
     */
    public DefaultTransactionParameters(TransactionParameters transactionParameters) {
        // Values are copied through the source's getters; the BigDecimal and String values are
        // shared references.
        mParametersType = transactionParameters.getParametersType();
        mType = transactionParameters.getType();
        mAutoCapture = transactionParameters.isAutoCapture();
        mAmount = transactionParameters.getAmount();
        mCurrency = transactionParameters.getCurrency();
        mSubject = transactionParameters.getSubject();
        mCustomIdentifier = transactionParameters.getCustomIdentifier();
        mReferencedTransactionIdentifier = transactionParameters.getReferencedTransactionIdentifier();
        mStatementDescriptor = transactionParameters.getStatementDescriptor();
        mApplicationFee = transactionParameters.getApplicationFee();
        mIncludedTipAmount = transactionParameters.getIncludedTipAmount();
        // Only the metadata map is copied into a fresh HashMap, so changing the source's map later
        // does not affect this object; a null source map stays null rather than becoming empty,
        // which keeps equals treating the copy like its source.
        if (transactionParameters.getMetadata() != null) {
            mMetadata = new HashMap<>(transactionParameters.getMetadata());
        }
    }

    /**
     * Charge parameters carry no referenced transaction, and the metadata map is taken by
     * reference, unlike in the copy constructor.
     */
    DefaultTransactionParameters(ChargeBuilder builder) {
        mParametersType = Type.CHARGE;
        mType = builder.type;
        mAutoCapture = builder.autoCapture;
        mAmount = builder.amount;
        mCurrency = builder.currency;
        mSubject = builder.subject;
        mCustomIdentifier = builder.customIdentifier;
        mStatementDescriptor = builder.statementDescriptor;
        mApplicationFee = builder.applicationFee;
        mIncludedTipAmount = builder.includedTipAmount;
        mMetadata = builder.metadata;
        mReferencedTransactionIdentifier = null;
    }

    /**
     * Refund parameters always auto-capture and take the refunded transaction's identifier as the
     * referenced identifier; this constructor never sets the statement descriptor, application
     * fee, tip or metadata, so they stay null.
     */
    DefaultTransactionParameters(RefundBuilder builder) {
        mParametersType = Type.REFUND;
        mType = builder.type;
        mAutoCapture = true;
        mAmount = builder.amount;
        mCurrency = builder.currency;
        mSubject = builder.subject;
        mCustomIdentifier = builder.customIdentifier;
        mReferencedTransactionIdentifier = builder.transactionIdentifier;
    }

    /**
     * Capture parameters always auto-capture and reference the captured transaction; subject,
     * custom identifier, descriptor, fee, tip and metadata stay null, and mType comes from the
     * builder, which holds CHARGE.
     */
    DefaultTransactionParameters(CaptureBuilder builder) {
        mParametersType = Type.CAPTURE;
        mType = builder.type;
        mAutoCapture = true;
        mReferencedTransactionIdentifier = builder.transactionIdentifier;
        mAmount = builder.amount;
        mCurrency = builder.currency;
    }

    @Override
    public Type getParametersType() {
        return mParametersType;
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
    public boolean isAutoCapture() {
        return mAutoCapture;
    }

    @Override
    public String getSubject() {
        return mSubject;
    }

    @Override
    public String getCustomIdentifier() {
        return mCustomIdentifier;
    }

    @Override
    public String getReferencedTransactionIdentifier() {
        return mReferencedTransactionIdentifier;
    }

    @Override
    public String getStatementDescriptor() {
        return mStatementDescriptor;
    }

    @Override
    public BigDecimal getApplicationFee() {
        return mApplicationFee;
    }

    @Override
    public BigDecimal getIncludedTipAmount() {
        return mIncludedTipAmount;
    }

    @Override
    public Map<String, String> getMetadata() {
        return mMetadata;
    }

    /**
     * None of these setters check their argument, so null is accepted and clears the value, and
     * changing a field does not update mParametersType to match.
     */
    public void setAmount(BigDecimal amount) {
        this.mAmount = amount;
    }

    public void setCurrency(Currency currency) {
        this.mCurrency = currency;
    }

    public void setType(TransactionType type) {
        this.mType = type;
    }

    public void setSubject(String subject) {
        this.mSubject = subject;
    }

    public void setCustomIdentifier(String customIdentifier) {
        this.mCustomIdentifier = customIdentifier;
    }

    public void setReferencedTransactionIdentifier(String referencedTransactionIdentifier) {
        this.mReferencedTransactionIdentifier = referencedTransactionIdentifier;
    }

    public void setStatementDescriptor(String statementDescriptor) {
        this.mStatementDescriptor = statementDescriptor;
    }

    public void setApplicationFee(BigDecimal applicationFee) {
        this.mApplicationFee = applicationFee;
    }

    public void setIncludedTipAmount(BigDecimal includedTipAmount) {
        this.mIncludedTipAmount = includedTipAmount;
    }

    /**
     * Stores the caller's map itself, without the copy the copy constructor makes.
     */
    public void setMetadata(Map<String, String> metadata) {
        this.mMetadata = metadata;
    }



    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // DefaultTransactionParameters even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        DefaultTransactionParameters that = (DefaultTransactionParameters) o;

        if (mAutoCapture != that.mAutoCapture) return false;
        if (mParametersType != that.mParametersType) return false;
        // BigDecimal.equals also compares scale, so amounts 10.0 and 10.00 make two otherwise
        // identical instances unequal; the same holds for fee and tip below.
        if (mAmount != null ? !mAmount.equals(that.mAmount) : that.mAmount != null) return false;
        // Currency and transaction type are compared by reference with != rather than equals.
        if (mCurrency != that.mCurrency) return false;
        if (mType != that.mType) return false;
        if (mSubject != null ? !mSubject.equals(that.mSubject) : that.mSubject != null)
            return false;
        if (mCustomIdentifier != null ? !mCustomIdentifier.equals(that.mCustomIdentifier) : that.mCustomIdentifier != null)
            return false;
        if (mReferencedTransactionIdentifier != null ? !mReferencedTransactionIdentifier.equals(that.mReferencedTransactionIdentifier) : that.mReferencedTransactionIdentifier != null)
            return false;
        if (mStatementDescriptor != null ? !mStatementDescriptor.equals(that.mStatementDescriptor) : that.mStatementDescriptor != null)
            return false;
        if (mApplicationFee != null ? !mApplicationFee.equals(that.mApplicationFee) : that.mApplicationFee != null)
            return false;
        if (mIncludedTipAmount != null ? !mIncludedTipAmount.equals(that.mIncludedTipAmount) : that.mIncludedTipAmount != null)
            return false;
        // Map equality compares entries, so two distinct maps with the same key-value pairs count
        // as equal, while a null map only matches another null map.
        return mMetadata != null ? mMetadata.equals(that.mMetadata) : that.mMetadata == null;

    }

    @Override
    public int hashCode() {
        // Folds each field's hash in the same order as equals with multiplier 31 and 0 for null,
        // so equal instances get equal hashes; with only mParametersType set and every other field
        // null or false, the result is that type's hash times 31 to the eleventh power, wrapping
        // on int overflow.
        int result = mParametersType != null ? mParametersType.hashCode() : 0;
        result = 31 * result + (mAmount != null ? mAmount.hashCode() : 0);
        result = 31 * result + (mCurrency != null ? mCurrency.hashCode() : 0);
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        result = 31 * result + (mAutoCapture ? 1 : 0);
        result = 31 * result + (mSubject != null ? mSubject.hashCode() : 0);
        result = 31 * result + (mCustomIdentifier != null ? mCustomIdentifier.hashCode() : 0);
        result = 31 * result + (mReferencedTransactionIdentifier != null ? mReferencedTransactionIdentifier.hashCode() : 0);
        result = 31 * result + (mStatementDescriptor != null ? mStatementDescriptor.hashCode() : 0);
        result = 31 * result + (mApplicationFee != null ? mApplicationFee.hashCode() : 0);
        result = 31 * result + (mIncludedTipAmount != null ? mIncludedTipAmount.hashCode() : 0);
        // Because the metadata map is hashed by content, changing that map after this object is
        // placed in a hash-based collection changes its hash.
        result = 31 * result + (mMetadata != null ? mMetadata.hashCode() : 0);
        return result;
    }
}
