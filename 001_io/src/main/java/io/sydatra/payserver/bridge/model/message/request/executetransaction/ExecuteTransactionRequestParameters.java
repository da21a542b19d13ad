/*
 * Holds the values of a charge or refund that is executed as a new transaction, moving them
 * between the SDK's TransactionParameters and a mutable bean. Because the constructor is private,
 * the static factory is the only way to create an instance from outside; it copies the fields
 * shared by both types through setCommonTransactionParameters and adds the tip and capture
 * settings only for a charge. asSdkTransactionParameters rebuilds SDK parameters from the stored
 * fields, choosing the builder call by type, and the setters let callers change any field in
 * between.
 */
package io.sydatra.payserver.bridge.model.message.request.executetransaction;

import io.mpos.transactions.Currency;
import io.mpos.transactions.parameters.TransactionParameters;

import java.math.BigDecimal;
import java.util.Map;

import javax.validation.constraints.NotNull;

public class ExecuteTransactionRequestParameters {

    /**
     * Checked only when a Bean Validation validator runs; the factory itself copies whatever the
     * SDK parameters hold, null included.
     */
    @NotNull
    private TransactionParameters.Type type;

    @NotNull
    private BigDecimal amount;

    @NotNull
    private Currency currency;

    /**
     * Primitive flags default to false, so a refund built by the factory has autoCapture and
     * tipAdjustable false and includedTipAmount null.
     */
    private boolean autoCapture;

    private String subject;

    private String customIdentifier;

    private String statementDescriptor;

    private BigDecimal applicationFee;

    private BigDecimal includedTipAmount;

    private Map<String, String> metadata;

    private boolean tipAdjustable;

    private ExecuteTransactionRequestParameters() {
    }

    /**
     * For example, a CHARGE of 10.00 with autoCapture true goes through the CHARGE case: the
     * common fields give type CHARGE, amount 10.00 and the currency, then autoCapture becomes true
     * and the tip values are copied, whereas a REFUND stops after the common fields.
     */
    public static ExecuteTransactionRequestParameters createExecuteTransactionRequestParametersFromTransactionParameters(TransactionParameters transactionParameters) {
        ExecuteTransactionRequestParameters parameters = new ExecuteTransactionRequestParameters();
        switch (transactionParameters.getParametersType()) {
            case CHARGE:
                parameters.setCommonTransactionParameters(transactionParameters);
                parameters.setAutoCapture(transactionParameters.isAutoCapture());
                parameters.setIncludedTipAmount(transactionParameters.getIncludedTipAmount());
                parameters.setTipAdjustable(transactionParameters.isTipAdjustable());
                return parameters;
            case REFUND:
                parameters.setCommonTransactionParameters(transactionParameters);
                return parameters;
            // Any other type, CAPTURE and TIP_ADJUST included, throws here, and the instance
            // created above is discarded.
            default:
                throw new IllegalArgumentException("Execute transaction request can only be created with CHARGE or REFUND transaction parameters.");
        }
    }

    public TransactionParameters asSdkTransactionParameters() {
        // A null type, possible only through setType, makes this switch throw NullPointerException
        // instead of the IllegalArgumentException in the default case.
        switch (type) {
            case CHARGE:
                return new TransactionParameters.Builder()
                        .charge(amount, currency)
                        .autoCapture(autoCapture)
                        .customIdentifier(customIdentifier)
                        .subject(subject)
                        .statementDescriptor(statementDescriptor)
                        .applicationFee(applicationFee)
                        .includedTipAmount(includedTipAmount)
                        .metadata(metadata)
                        .includedTipAmount(includedTipAmount)
                        .tipAdjustable(tipAdjustable)
                        .build();
            // Builds a refund from amount and currency alone, with no referenced transaction
            // identifier as the amend request's refund uses; autoCapture, includedTipAmount and
            // tipAdjustable are not passed on even if set.
            case REFUND:
                return new TransactionParameters.Builder()
                        .refund(amount, currency)
                        .customIdentifier(customIdentifier)
                        .subject(subject)
                        .statementDescriptor(statementDescriptor)
                        .applicationFee(applicationFee)
                        .metadata(metadata)
                        .build();
            default:
                throw new IllegalArgumentException("Cannot create transaction parameters for SDK for " +
                        "execute transaction request of type " + type);
        }
    }


    public TransactionParameters.Type getType() {
        return type;
    }

    public void setType(TransactionParameters.Type type) {
        this.type = type;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public boolean isAutoCapture() {
        return autoCapture;
    }

    public void setAutoCapture(boolean autoCapture) {
        this.autoCapture = autoCapture;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getCustomIdentifier() {
        return customIdentifier;
    }

    public void setCustomIdentifier(String customIdentifier) {
        this.customIdentifier = customIdentifier;
    }

    public String getStatementDescriptor() {
        return statementDescriptor;
    }

    public void setStatementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
    }

    public BigDecimal getApplicationFee() {
        return applicationFee;
    }

    public void setApplicationFee(BigDecimal applicationFee) {
        this.applicationFee = applicationFee;
    }

    public BigDecimal getIncludedTipAmount() {
        return includedTipAmount;
    }

    public void setIncludedTipAmount(BigDecimal includedTipAmount) {
        this.includedTipAmount = includedTipAmount;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public boolean isTipAdjustable() {
        return tipAdjustable;
    }

    public void setTipAdjustable(boolean tipAdjustable) {
        this.tipAdjustable = tipAdjustable;
    }

    /**
     * Copies the eight fields that both CHARGE and REFUND carry, type included, so the factory
     * never sets type on its own.
     */
    private void setCommonTransactionParameters(TransactionParameters transactionParameters) {
        this.type = transactionParameters.getParametersType();
        this.amount = transactionParameters.getAmount();
        this.currency = transactionParameters.getCurrency();
        this.subject = transactionParameters.getSubject();
        this.customIdentifier = transactionParameters.getCustomIdentifier();
        this.statementDescriptor = transactionParameters.getStatementDescriptor();
        this.applicationFee = transactionParameters.getApplicationFee();
        this.metadata = transactionParameters.getMetadata();
    }
}
