/*
 * Holds the parameters of one transaction as a plain mutable value that the builders in this
 * package produce. Each package-private constructor takes one builder kind and stamps the matching
 * Type. It forces values such as auto-capture or the POS workflow where that kind needs them, and
 * copies the rest of the builder's fields; fields a kind does not use stay null or false. The
 * public constructor copies any other TransactionParameters and gives the copy its own metadata
 * map. Getters serve the interface, setters let callers change most fields after building, and
 * equals and hashCode both cover all fourteen fields.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * The constructors set the starting state, but the public setters can later overwrite any field
 * except the parameters type and the auto-capture and tip-adjustable flags.
 */
public class DefaultTransactionParameters implements TransactionParameters {

    /**
     * Records which builder kind produced the instance; no setter changes it, so it is null only
     * after the protected no-argument constructor or when copied from a source whose type is null.
     */
    protected Type mParametersType;

    protected BigDecimal mAmount;

    protected Currency mCurrency;

    protected TransactionType mType;

    /**
     * True by construction for refund, standalone refund, capture and tip adjust; a charge takes
     * the builder's value; activation, balance inquiry and cashout leave it false.
     */
    protected boolean mAutoCapture;

    protected String mSubject;

    protected String mCustomIdentifier;

    /**
     * Set from the builder for refund, capture and tip adjust, and null for charge and standalone
     * refund; this is how the two refund kinds, both Type.REFUND, can be told apart.
     */
    protected String mReferencedTransactionIdentifier;

    protected String mStatementDescriptor;

    protected BigDecimal mApplicationFee;

    protected BigDecimal mIncludedTipAmount;

    /**
     * Builder constructors store the builder's own map reference, so later changes to that map
     * show up here; only the copy constructor makes a separate map.
     */
    protected Map<String, String> mMetadata;

    protected boolean mTipAdjustable;

    protected TransactionWorkflowType mWorkflow;

    /**
     * Leaves every field null or false for subclasses to fill.
     */
    protected DefaultTransactionParameters() {
    }

    /**
     * Copies field by field through the interface getters; BigDecimal, String and enum values are
     * shared as they are, while the metadata map is copied into a new HashMap.
     */
    public DefaultTransactionParameters(TransactionParameters parameters) {
        this.mType = parameters.getType();
        this.mParametersType = parameters.getParametersType();
        this.mAutoCapture = parameters.isAutoCapture();
        this.mAmount = parameters.getAmount();
        this.mCurrency = parameters.getCurrency();
        this.mSubject = parameters.getSubject();
        this.mCustomIdentifier = parameters.getCustomIdentifier();
        this.mReferencedTransactionIdentifier = parameters.getReferencedTransactionIdentifier();
        this.mStatementDescriptor = parameters.getStatementDescriptor();
        this.mApplicationFee = parameters.getApplicationFee();
        this.mIncludedTipAmount = parameters.getIncludedTipAmount();
        this.mTipAdjustable = parameters.isTipAdjustable();
        this.mWorkflow = parameters.getWorkflow();
        // A null metadata map stays null rather than becoming an empty map, so equals still
        // matches the source.
        if (parameters.getMetadata() != null) {
            this.mMetadata = new HashMap<String, String>(parameters.getMetadata());
        }
    }

    DefaultTransactionParameters(ChargeBuilder chargeBuilder) {
        this.mParametersType = Type.CHARGE;
        this.mType = chargeBuilder.type;
        this.mAutoCapture = chargeBuilder.autoCapture;
        this.mAmount = chargeBuilder.amount;
        this.mCurrency = chargeBuilder.currency;
        this.mSubject = chargeBuilder.subject;
        this.mCustomIdentifier = chargeBuilder.customIdentifier;
        this.mStatementDescriptor = chargeBuilder.statementDescriptor;
        this.mApplicationFee = chargeBuilder.applicationFee;
        this.mIncludedTipAmount = chargeBuilder.includedTipAmount;
        this.mMetadata = chargeBuilder.metadata;
        this.mTipAdjustable = chargeBuilder.tipAdjustable;
        this.mWorkflow = chargeBuilder.workflow;
        // Set explicitly to null so a charge carries no reference to another transaction.
        this.mReferencedTransactionIdentifier = null;
    }

    /**
     * Only type, amount, currency, subject, custom identifier, workflow and the referenced
     * identifier come from this builder; statement descriptor, application fee, tip fields and
     * metadata stay null or false.
     */
    DefaultTransactionParameters(RefundBuilder refundBuilder) {
        this.mParametersType = Type.REFUND;
        this.mAutoCapture = true;
        this.mType = refundBuilder.type;
        this.mAmount = refundBuilder.amount;
        this.mCurrency = refundBuilder.currency;
        this.mSubject = refundBuilder.subject;
        this.mCustomIdentifier = refundBuilder.customIdentifier;
        this.mWorkflow = refundBuilder.workflow;
        this.mReferencedTransactionIdentifier = refundBuilder.transactionIdentifier;
    }

    /**
     * Auto-capture and tip-adjustable stay false for activation, balance inquiry and cashout,
     * since these constructors do not set them.
     */
    DefaultTransactionParameters(ActivationBuilder activationBuilder) {
        this.mParametersType = Type.ACTIVATION;
        this.mAmount = activationBuilder.amount;
        this.mCurrency = activationBuilder.currency;
        this.mWorkflow = activationBuilder.workflow;
        this.mType = activationBuilder.type;
        this.mMetadata = activationBuilder.metadata;
        this.mSubject = activationBuilder.subject;
        this.mCustomIdentifier = activationBuilder.customIdentifier;
        this.mStatementDescriptor = activationBuilder.statementDescriptor;
    }

    /**
     * Amount and currency stay null for a balance inquiry because this constructor reads neither
     * from the builder.
     */
    DefaultTransactionParameters(BalanceInquiryBuilder balanceInquiryBuilder) {
        this.mParametersType = Type.BALANCE_INQUIRY;
        this.mWorkflow = balanceInquiryBuilder.workflow;
        this.mType = balanceInquiryBuilder.type;
        this.mMetadata = balanceInquiryBuilder.metadata;
        this.mSubject = balanceInquiryBuilder.subject;
        this.mCustomIdentifier = balanceInquiryBuilder.customIdentifier;
        this.mStatementDescriptor = balanceInquiryBuilder.statementDescriptor;
    }

    DefaultTransactionParameters(CashoutBuilder cashoutBuilder) {
        this.mParametersType = Type.CASHOUT;
        this.mWorkflow = cashoutBuilder.workflow;
        this.mType = cashoutBuilder.type;
        this.mMetadata = cashoutBuilder.metadata;
        this.mSubject = cashoutBuilder.subject;
        this.mCustomIdentifier = cashoutBuilder.customIdentifier;
        this.mStatementDescriptor = cashoutBuilder.statementDescriptor;
    }

    /**
     * Unlike the referenced refund, this leaves the referenced identifier null, and it also
     * carries the statement descriptor, application fee and metadata.
     */
    DefaultTransactionParameters(StandaloneRefundBuilder standaloneRefundBuilder) {
        this.mParametersType = Type.REFUND;
        this.mAutoCapture = true;
        this.mType = standaloneRefundBuilder.type;
        this.mAmount = standaloneRefundBuilder.amount;
        this.mCurrency = standaloneRefundBuilder.currency;
        this.mSubject = standaloneRefundBuilder.subject;
        this.mCustomIdentifier = standaloneRefundBuilder.customIdentifier;
        this.mStatementDescriptor = standaloneRefundBuilder.statementDescriptor;
        this.mApplicationFee = standaloneRefundBuilder.applicationFee;
        this.mMetadata = standaloneRefundBuilder.metadata;
        this.mWorkflow = standaloneRefundBuilder.workflow;
    }

    /**
     * Capture and tip adjust take only the reference, amount and currency from their builders, and
     * they set the workflow to POS themselves instead of reading it from the builder.
     */
    DefaultTransactionParameters(CaptureBuilder captureBuilder) {
        this.mParametersType = Type.CAPTURE;
        this.mAutoCapture = true;
        this.mReferencedTransactionIdentifier = captureBuilder.transactionIdentifier;
        this.mAmount = captureBuilder.amount;
        this.mCurrency = captureBuilder.currency;
        this.mWorkflow = TransactionWorkflowType.POS;
    }

    DefaultTransactionParameters(TipAdjustBuilder tipAdjustBuilder) {
        this.mParametersType = Type.TIP_ADJUST;
        this.mAutoCapture = true;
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

    /**
     * Returns the stored map itself, so changes the caller makes alter this instance and its hash
     * code.
     */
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
     * The setters replace fields without any checks; null is accepted, and equals and hashCode
     * treat it as an absent value.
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

    public void setWorkflow(TransactionWorkflowType mWorkflow) {
        this.mWorkflow = mWorkflow;
    }

    /**
     * Requires the exact same runtime class, so a subclass instance never equals a plain
     * DefaultTransactionParameters. BigDecimal fields use BigDecimal.equals, which also compares
     * scale, so amounts of 1.0 and 1.00 are unequal. Currency, parameters type and transaction
     * type are compared by reference.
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
        if (mSubject != null ? !mSubject.equals(that.mSubject) : that.mSubject != null) return false;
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
        if (mTipAdjustable != that.mTipAdjustable)
            return false;
        // Two null maps are equal, but a null map and an empty map are not.
        return mMetadata != null ? mMetadata.equals(that.mMetadata) : that.mMetadata == null;
    }

    /**
     * Folds the same fourteen fields that equals checks, in the order listed. Each step multiplies
     * by 31 and adds the field's hash, using 0 for null and 1 or 0 for the booleans; with every
     * field null or false the result is 0.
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
