/*
 * Holds the values that describe one payment operation and exposes them through the
 * TransactionParameters getters. Each package-private constructor takes one builder, stamps the
 * matching Type and copies only the fields that builder carries, leaving the rest null or false.
 * The public constructor copies any other TransactionParameters. Setters let callers change most
 * fields afterwards, but autoCapture and tipAdjustable have none. equals and hashCode cover the
 * same fifteen fields, so an instance used as a hash key must not be changed while stored.
 */
package io.mpos.transactions.parameters;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Default implementation of {@link TransactionParameters}, created by the builders of
 * {@link TransactionParameters.Builder} or copied from other <code>TransactionParameters</code>.
 */
public class DefaultTransactionParameters implements TransactionParameters {
    /**
     * Records which builder produced the object; both refund builders stamp REFUND, so the Type
     * alone does not tell them apart.
     */
    protected Type parametersType;
    protected BigDecimal amount;
    protected Currency currency;
    /**
     * Left null by the capture and tip-adjust constructors, which take no transaction type from
     * their builders.
     */
    protected TransactionType type;
    /**
     * Forced true for refunds, captures and tip adjustments and taken from the builder for
     * charges; activation, balance inquiry and cashout keep the default false.
     */
    protected boolean autoCapture;
    protected String subject;
    protected String customIdentifier;
    /**
     * Set only by the referenced-refund, capture and tip-adjust constructors; a standalone refund
     * leaves it null, which separates it from a referenced refund with the same Type.REFUND.
     */
    protected String referencedTransactionIdentifier;
    protected String statementDescriptor;
    protected BigDecimal applicationFee;
    protected BigDecimal includedTipAmount;
    /**
     * May be null; the copy constructor makes its own HashMap, while the builder constructors keep
     * the builder's map object.
     */
    protected Map<String, String> metadata;
    protected boolean tipAdjustable;
    protected TransactionWorkflowType workflow;
    protected PaymentDetailsScheme scheme;

    /**
     * Leaves every field at its default null or false, for subclasses that fill them through the
     * setters or the protected fields.
     */
    protected DefaultTransactionParameters() {}

    /**
     * Copies every field from another implementation through its getters. Other values are shared
     * references, and only the metadata map is duplicated, so later changes to the source's map do
     * not reach this object. A null argument fails with a NullPointerException on the first getter
     * call.
     */
    public DefaultTransactionParameters(TransactionParameters parameters) {
        this.type = parameters.getType();
        this.parametersType = parameters.getParametersType();
        this.autoCapture = parameters.isAutoCapture();
        this.amount = parameters.getAmount();
        this.currency = parameters.getCurrency();
        this.subject = parameters.getSubject();
        this.customIdentifier = parameters.getCustomIdentifier();
        this.referencedTransactionIdentifier = parameters.getReferencedTransactionIdentifier();
        this.statementDescriptor = parameters.getStatementDescriptor();
        this.applicationFee = parameters.getApplicationFee();
        this.includedTipAmount = parameters.getIncludedTipAmount();
        this.tipAdjustable = parameters.isTipAdjustable();
        this.workflow = parameters.getWorkflow();
        this.scheme = parameters.getScheme();
        // A null map stays null instead of becoming an empty map, which keeps equals true against
        // a source that also has null metadata.
        if (parameters.getMetadata() != null) {
            this.metadata = new HashMap<>(parameters.getMetadata());
        }
    }

    /**
     * Charge is the only constructor that takes scheme, includedTipAmount and tipAdjustable from a
     * builder.
     */
    DefaultTransactionParameters(final ChargeBuilder builder) {
        this.parametersType = Type.CHARGE;
        this.type = builder.type;
        this.autoCapture = builder.autoCapture;
        this.amount = builder.amount;
        this.currency = builder.currency;
        this.subject = builder.subject;
        this.customIdentifier = builder.customIdentifier;
        this.statementDescriptor = builder.statementDescriptor;
        this.applicationFee = builder.applicationFee;
        this.includedTipAmount = builder.includedTipAmount;
        // The builder's map object is stored by reference, not copied.
        this.metadata = builder.metadata;
        this.tipAdjustable = builder.tipAdjustable;
        this.workflow = builder.workflow;
        this.scheme = builder.scheme;
        // A charge built here never references an earlier transaction, so the field is explicitly
        // null.
        this.referencedTransactionIdentifier = null;
    }

    /**
     * Refund of an existing transaction: the builder's transactionIdentifier becomes
     * referencedTransactionIdentifier. Amount and currency stay null if amountAndCurrency was
     * never called on the builder.
     */
    DefaultTransactionParameters(final RefundBuilder builder) {
        this.parametersType = Type.REFUND;
        this.autoCapture = true;
        this.type = builder.type;
        this.amount = builder.amount;
        this.currency = builder.currency;
        this.subject = builder.subject;
        this.customIdentifier = builder.customIdentifier;
        this.workflow = builder.workflow;
        this.referencedTransactionIdentifier = builder.transactionIdentifier;
    }

    /**
     * Activation carries amount and currency but keeps autoCapture false; balance inquiry and
     * cashout take neither amount nor currency.
     */
    DefaultTransactionParameters(final ActivationBuilder builder) {
        this.parametersType = Type.ACTIVATION;
        this.amount = builder.amount;
        this.currency = builder.currency;
        this.workflow = builder.workflow;
        this.type = builder.type;
        this.metadata = builder.metadata;
        this.subject = builder.subject;
        this.customIdentifier = builder.customIdentifier;
        this.statementDescriptor = builder.statementDescriptor;
    }

    DefaultTransactionParameters(final BalanceInquiryBuilder builder) {
        this.parametersType = Type.BALANCE_INQUIRY;
        this.workflow = builder.workflow;
        this.type = builder.type;
        this.metadata = builder.metadata;
        this.subject = builder.subject;
        this.customIdentifier = builder.customIdentifier;
        this.statementDescriptor = builder.statementDescriptor;
    }

    /**
     * Takes exactly the same fields as the balance-inquiry constructor; only the stamped Type
     * differs.
     */
    DefaultTransactionParameters(final CashoutBuilder builder) {
        this.parametersType = Type.CASHOUT;
        this.workflow = builder.workflow;
        this.type = builder.type;
        this.metadata = builder.metadata;
        this.subject = builder.subject;
        this.customIdentifier = builder.customIdentifier;
        this.statementDescriptor = builder.statementDescriptor;
    }

    /**
     * Refund without a referenced transaction: it has the same Type.REFUND and forced autoCapture
     * as the referenced refund, and adds statementDescriptor, applicationFee and metadata, while
     * referencedTransactionIdentifier stays null.
     */
    DefaultTransactionParameters(final StandaloneRefundBuilder builder) {
        this.parametersType = Type.REFUND;
        this.autoCapture = true;
        this.type = builder.type;
        this.amount = builder.amount;
        this.currency = builder.currency;
        this.subject = builder.subject;
        this.customIdentifier = builder.customIdentifier;
        this.statementDescriptor = builder.statementDescriptor;
        this.applicationFee = builder.applicationFee;
        this.metadata = builder.metadata;
        this.workflow = builder.workflow;
    }

    /**
     * Workflow is fixed to POS here rather than read from the builder, and type is left null.
     */
    DefaultTransactionParameters(final CaptureBuilder builder) {
        this.parametersType = Type.CAPTURE;
        this.autoCapture = true;
        this.referencedTransactionIdentifier = builder.transactionIdentifier;
        this.amount = builder.amount;
        this.currency = builder.currency;
        this.workflow = TransactionWorkflowType.POS;
    }

    /**
     * Sets the same fields as the capture constructor, with POS workflow and a null type; only the
     * stamped Type differs.
     */
    DefaultTransactionParameters(final TipAdjustBuilder builder) {
        this.parametersType = Type.TIP_ADJUST;
        this.autoCapture = true;
        this.referencedTransactionIdentifier = builder.transactionIdentifier;
        this.amount = builder.amount;
        this.currency = builder.currency;
        this.workflow = TransactionWorkflowType.POS;
    }

    @Override
    public Type getParametersType() {
        return parametersType;
    }

    @Override
    public BigDecimal getAmount() {
        return amount;
    }

    @Override
    public Currency getCurrency() {
        return currency;
    }

    @Override
    public TransactionType getType() {
        return type;
    }

    @Override
    public boolean isAutoCapture() {
        return autoCapture;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public String getCustomIdentifier() {
        return customIdentifier;
    }

    @Override
    public String getReferencedTransactionIdentifier() {
        return referencedTransactionIdentifier;
    }

    @Override
    public String getStatementDescriptor() {
        return statementDescriptor;
    }

    @Override
    public BigDecimal getApplicationFee() {
        return applicationFee;
    }

    @Override
    public BigDecimal getIncludedTipAmount() {
        return includedTipAmount;
    }

    @Override
    public Map<String, String> getMetadata() {
        // Returns the stored map itself, so a caller that modifies it changes these parameters and
        // their hashCode.
        return metadata;
    }

    @Override
    public boolean isTipAdjustable() {
        return tipAdjustable;
    }

    @Override
    public TransactionWorkflowType getWorkflow() {
        return workflow;
    }

    @Override
    public PaymentDetailsScheme getScheme() {
        return scheme;
    }

    /*
     * Setters
     */

    public void setParametersType(Type parametersType) {
        this.parametersType = parametersType;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public void setType(TransactionType type) {
        this.type = type;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setCustomIdentifier(String customIdentifier) {
        this.customIdentifier = customIdentifier;
    }

    public void setReferencedTransactionIdentifier(String referencedTransactionIdentifier) {
        this.referencedTransactionIdentifier = referencedTransactionIdentifier;
    }

    public void setStatementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
    }

    public void setApplicationFee(BigDecimal applicationFee) {
        this.applicationFee = applicationFee;
    }

    public void setIncludedTipAmount(BigDecimal includedTipAmount) {
        this.includedTipAmount = includedTipAmount;
    }

    public void setMetadata(Map<String, String> metadata) {
        // Stores the given map by reference; null is accepted and compares equal only to another
        // null metadata.
        this.metadata = metadata;
    }

    public void setWorkflow(TransactionWorkflowType workflow) {
        this.workflow = workflow;
    }

    public void setScheme(PaymentDetailsScheme scheme) {
        this.scheme = scheme;
    }

    /*
     * Object overrides
     */

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof: a subclass instance never equals a plain
        // DefaultTransactionParameters, even when every field matches.
        if (o == null || getClass() != o.getClass()) return false;

        DefaultTransactionParameters that = (DefaultTransactionParameters) o;

        if (autoCapture != that.autoCapture) return false;
        if (parametersType != that.parametersType) return false;
        // BigDecimal.equals also compares scale, so an amount of 1.0 does not equal 1.00 here; the
        // same holds for applicationFee and includedTipAmount.
        if (amount != null ? !amount.equals(that.amount) : that.amount != null) return false;
        // currency and type are compared by reference with != rather than with equals.
        if (currency != that.currency) return false;
        if (type != that.type) return false;
        if (subject != null ? !subject.equals(that.subject) : that.subject != null) return false;
        if (customIdentifier != null ? !customIdentifier.equals(that.customIdentifier) : that.customIdentifier != null)
            return false;
        if (referencedTransactionIdentifier != null ? !referencedTransactionIdentifier.equals(that.referencedTransactionIdentifier) : that.referencedTransactionIdentifier != null)
            return false;
        if (statementDescriptor != null ? !statementDescriptor.equals(that.statementDescriptor) : that.statementDescriptor != null)
            return false;
        if (applicationFee != null ? !applicationFee.equals(that.applicationFee) : that.applicationFee != null)
            return false;
        if (includedTipAmount != null ? !includedTipAmount.equals(that.includedTipAmount) : that.includedTipAmount != null)
            return false;
        if (workflow != null ? !workflow.equals(that.workflow) : that.workflow != null) {
            return false;
        }
        if (scheme != null ? !scheme.equals(that.scheme) : that.scheme != null) {
            return false;
        }
        if (tipAdjustable != that.tipAdjustable) {
            return false;
        }
        // Last check: two null maps are equal, but a null map and an empty map are not.
        return metadata != null ? metadata.equals(that.metadata) : that.metadata == null;

    }

    @Override
    public int hashCode() {
        // Folds the same fields as equals in a fixed order with multiplier 31, counting null as 0
        // and booleans as 1 or 0. With every field null or false the result stays 0, and with only
        // tipAdjustable true it ends as 31*0+1 = 1. Overflow simply wraps.
        int result = parametersType != null ? parametersType.hashCode() : 0;
        result = 31 * result + (amount != null ? amount.hashCode() : 0);
        result = 31 * result + (currency != null ? currency.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (autoCapture ? 1 : 0);
        result = 31 * result + (subject != null ? subject.hashCode() : 0);
        result = 31 * result + (customIdentifier != null ? customIdentifier.hashCode() : 0);
        result = 31 * result + (referencedTransactionIdentifier != null ? referencedTransactionIdentifier.hashCode() : 0);
        result = 31 * result + (statementDescriptor != null ? statementDescriptor.hashCode() : 0);
        result = 31 * result + (applicationFee != null ? applicationFee.hashCode() : 0);
        result = 31 * result + (includedTipAmount != null ? includedTipAmount.hashCode() : 0);
        result = 31 * result + (metadata != null ? metadata.hashCode() : 0);
        result = 31 * result + (workflow != null ? workflow.hashCode() : 0);
        result = 31 * result + (scheme != null ? scheme.hashCode() : 0);
        result = 31 * result + (tipAdjustable ? 1 : 0);
        return result;
    }
}
