/*
 * Holds every value that describes a transaction request: amount, currency, kinds, identifiers,
 * fees, tip, metadata and workflow. Each of five package-level constructors takes one builder and
 * sets the parameters type to match it. It copies the fields that builder has, fixes some values
 * itself and leaves the rest null or false. A public constructor copies any other
 * TransactionParameters. Getters read the fields back and setters replace most of them later.
 * equals and hashCode use the same set of fields.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class DefaultTransactionParameters implements TransactionParameters {

    /**
     * Records which builder produced the object; it has no setter, so only the constructors set
     * it.
     */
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
    protected boolean mTipAdjustable;
    protected TransactionWorkflowType mWorkflow;

    /**
     * Callable only from subclasses and this package; leaves every object field null and both
     * flags false.
     */
    protected DefaultTransactionParameters() {
    }

    /**
     * Copies each value from any TransactionParameters through its getters. Metadata alone is
     * copied into a new HashMap, so later changes to the source map do not reach this object, and
     * a null map stays null. The other object fields share the source's references.
     */
    public DefaultTransactionParameters(TransactionParameters transactionParameters) {
        this.mType = transactionParameters.getType();
        this.mParametersType = transactionParameters.getParametersType();
        this.mAutoCapture = transactionParameters.isAutoCapture();
        this.mAmount = transactionParameters.getAmount();
        this.mCurrency = transactionParameters.getCurrency();
        this.mSubject = transactionParameters.getSubject();
        this.mCustomIdentifier = transactionParameters.getCustomIdentifier();
        this.mReferencedTransactionIdentifier = transactionParameters.getReferencedTransactionIdentifier();
        this.mStatementDescriptor = transactionParameters.getStatementDescriptor();
        this.mApplicationFee = transactionParameters.getApplicationFee();
        this.mIncludedTipAmount = transactionParameters.getIncludedTipAmount();
        this.mTipAdjustable = transactionParameters.isTipAdjustable();
        this.mWorkflow = transactionParameters.getWorkflow();

        if (transactionParameters.getMetadata() != null) {
            this.mMetadata = new HashMap<>(transactionParameters.getMetadata());
        }
    }

    /**
     * Takes all charge fields from the builder and sets the referenced transaction identifier to
     * null, so a charge built here points at no earlier transaction.
     */
    DefaultTransactionParameters(ChargeBuilder builder) {
        this.mParametersType = Type.CHARGE;
        this.mType = builder.type;
        this.mAutoCapture = builder.autoCapture;
        this.mAmount = builder.amount;
        this.mCurrency = builder.currency;
        this.mSubject = builder.subject;
        this.mCustomIdentifier = builder.customIdentifier;
        this.mStatementDescriptor = builder.statementDescriptor;
        this.mApplicationFee = builder.applicationFee;
        this.mIncludedTipAmount = builder.includedTipAmount;
        this.mMetadata = builder.metadata;
        this.mTipAdjustable = builder.tipAdjustable;
        this.mWorkflow = builder.workflow;
        this.mReferencedTransactionIdentifier = null;
    }

    /**
     * Keeps the identifier of the transaction being refunded. Auto capture and tip adjustment stay
     * false. Statement descriptor, application fee, included tip and metadata stay null, because
     * the refund builder has none of them.
     */
    DefaultTransactionParameters(RefundBuilder builder) {
        this.mParametersType = Type.REFUND;
        this.mType = builder.type;
        this.mAmount = builder.amount;
        this.mCurrency = builder.currency;
        this.mSubject = builder.subject;
        this.mCustomIdentifier = builder.customIdentifier;
        this.mWorkflow = builder.workflow;
        this.mReferencedTransactionIdentifier = builder.transactionIdentifier;
    }

    /**
     * Also typed REFUND, but the referenced identifier stays null. Unlike the referenced refund it
     * carries statement descriptor, application fee and metadata, whose map reference is stored as
     * given.
     */
    DefaultTransactionParameters(StandaloneRefundBuilder builder) {
        this.mParametersType = Type.REFUND;
        this.mType = builder.type;
        this.mAmount = builder.amount;
        this.mCurrency = builder.currency;
        this.mSubject = builder.subject;
        this.mCustomIdentifier = builder.customIdentifier;
        this.mStatementDescriptor = builder.statementDescriptor;
        this.mApplicationFee = builder.applicationFee;
        this.mMetadata = builder.metadata;
        this.mWorkflow = builder.workflow;
    }

    /**
     * The transaction type stays null and auto capture is forced true. Amount and currency are
     * null if amountAndCurrency was never called on the builder.
     */
    DefaultTransactionParameters(CaptureBuilder captureBuilder) {
        this.mParametersType = Type.CAPTURE;
        this.mAutoCapture = true;
        this.mReferencedTransactionIdentifier = captureBuilder.transactionIdentifier;
        this.mAmount = captureBuilder.amount;
        this.mCurrency = captureBuilder.currency;
        this.mWorkflow = TransactionWorkflowType.POS;
    }

    /**
     * Referenced identifier, amount and currency come from the builder. The transaction type stays
     * null, auto capture stays false and the workflow is fixed to POS.
     */
    DefaultTransactionParameters(TipAdjustBuilder tipAdjustBuilder) {
        this.mParametersType = Type.TIP_ADJUST;
        this.mReferencedTransactionIdentifier = tipAdjustBuilder.transactionIdentifier;
        this.mAmount = tipAdjustBuilder.amount;
        this.mCurrency = tipAdjustBuilder.currency;
        this.mWorkflow = TransactionWorkflowType.POS;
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
    public String getReferencedTransactionIdentifier() { return mReferencedTransactionIdentifier; }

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

    @Override
    public boolean isTipAdjustable() {
        return mTipAdjustable;
    }

    @Override
    public TransactionWorkflowType getWorkflow() {
        return mWorkflow;
    }

    /**
     * There are setters for most fields but none for parameters type, auto capture or tip
     * adjustable, so those three keep their construction values. Each setter stores the argument
     * as given, including null and, for metadata, the caller's map reference.
     */
    public void setAmount(BigDecimal mAmount) {
        this.mAmount = mAmount;
    }

    public void setCurrency(Currency mCurrency) {
        this.mCurrency = mCurrency;
    }

    public void setType(TransactionType mType) {
        this.mType = mType;
    }

    public void setSubject(String mSubject) {
        this.mSubject = mSubject;
    }

    public void setCustomIdentifier(String mCustomIdentifier) {
        this.mCustomIdentifier = mCustomIdentifier;
    }

    public void setReferencedTransactionIdentifier(String mReferencedTransactionIdentifier) {
        this.mReferencedTransactionIdentifier = mReferencedTransactionIdentifier;
    }

    public void setStatementDescriptor(String mStatementDescriptor) {
        this.mStatementDescriptor = mStatementDescriptor;
    }

    public void setApplicationFee(BigDecimal mApplicationFee) {
        this.mApplicationFee = mApplicationFee;
    }

    public void setIncludedTipAmount(BigDecimal mIncludedTipAmount) {
        this.mIncludedTipAmount = mIncludedTipAmount;
    }

    public void setMetadata(Map<String, String> mMetadata) {
        this.mMetadata = mMetadata;
    }

    public void setWorkflow(TransactionWorkflowType workflow) {
        this.mWorkflow = workflow;
    }

    /**
     * The getClass comparison makes a subclass instance unequal to a plain instance even when the
     * values match. Currency, parameters type and transaction type are compared with !=, that is,
     * by reference. Amounts and fees use BigDecimal.equals, which also compares scale, so 10.0 and
     * 10.00 count as different.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DefaultTransactionParameters that = (DefaultTransactionParameters) o;

        if (mAutoCapture != that.mAutoCapture) return false;
        if (mParametersType != that.mParametersType) return false;
        if (mAmount != null ? !mAmount.equals(that.mAmount) : that.mAmount != null) return false;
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
        if (mWorkflow != null ? !mWorkflow.equals(that.mWorkflow) : that.mWorkflow != null)
            return false;
        if (mTipAdjustable != that.mTipAdjustable) return false;
        // Metadata maps are equal when they hold the same key and value pairs, and two null maps
        // are equal.
        return mMetadata != null ? mMetadata.equals(that.mMetadata) : that.mMetadata == null;

    }

    /**
     * Combines the same fields as equals in a fixed order. Before adding each field's hash it
     * multiplies the running value by 31, using 0 for null and 1 or 0 for a boolean. With every
     * field null or false the result is 0. With only tip adjustable true, the last step adds 1 to
     * 0 and gives 1. Arithmetic wraps on int overflow. Changing a field through a setter changes
     * this value for an object already used as a hash key.
     */
    @Override
    public int hashCode() {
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
        result = 31 * result + (mMetadata != null ? mMetadata.hashCode() : 0);
        result = 31 * result + (mWorkflow != null ? mWorkflow.hashCode() : 0);
        result = 31 * result + (mTipAdjustable ? 1 : 0);
        return result;
    }
}
