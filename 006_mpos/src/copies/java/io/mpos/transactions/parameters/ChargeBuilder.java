/*
 * Collects the parameters of a charge. The constructor sets type CHARGE and workflow POS with the
 * given amount and currency. Unlike the gift-card builders, the workflow here is not final and can
 * be changed through workflow(). Defaults are auto-capture on and tip adjustment off, and metadata
 * starts as null because no map is created. build() hands the builder to
 * DefaultTransactionParameters.
 */
package io.mpos.transactions.parameters;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;
import io.mpos.transactions.parameters.validation.ParametersValidationUtils;

import java.math.BigDecimal;
import java.util.Map;

public class ChargeBuilder {

    TransactionType type;
    BigDecimal amount;
    Currency currency;
    /**
     * Defaults to true, so a charge is captured automatically unless autoCapture(false) is called.
     */
    boolean autoCapture = true;
    String subject;
    String customIdentifier;
    String statementDescriptor;
    BigDecimal applicationFee;
    BigDecimal includedTipAmount;
    /**
     * Stays null unless metadata() is called, unlike the gift-card builders, which start with an
     * empty map.
     */
    Map<String, String> metadata;
    boolean tipAdjustable = false;
    TransactionWorkflowType workflow;
    PaymentDetailsScheme scheme;

    /**
     * Keeping this constructor private means every instance is created with an amount and a
     * currency.
     */
    private ChargeBuilder() {
    }

    ChargeBuilder(BigDecimal amount, Currency currency) {
        this.type = TransactionType.CHARGE;
        this.workflow = TransactionWorkflowType.POS;
        this.amount = amount;
        this.currency = currency;
    }

    public ChargeBuilder autoCapture(boolean autoCapture) {
        this.autoCapture = autoCapture;
        return this;
    }

    public ChargeBuilder subject(String subject) {
        this.subject = subject;
        return this;
    }

    public ChargeBuilder customIdentifier(String customIdentifier) {
        // The check runs before the assignment, so an identifier rejected by an exception is not
        // stored.
        ParametersValidationUtils.assertValidCustomIdentifier(customIdentifier);
        this.customIdentifier = customIdentifier;
        return this;
    }

    public ChargeBuilder statementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
        return this;
    }

    public ChargeBuilder applicationFee(BigDecimal applicationFee) {
        this.applicationFee = applicationFee;
        return this;
    }

    public ChargeBuilder includedTipAmount(BigDecimal includedTipAmount) {
        this.includedTipAmount = includedTipAmount;
        return this;
    }

    public ChargeBuilder metadata(Map<String, String> metadata) {
        // The caller's map reference is kept directly, and null is accepted.
        this.metadata = metadata;
        return this;
    }

    public ChargeBuilder tipAdjustable(boolean tipAdjustable) {
        this.tipAdjustable = tipAdjustable;
        return this;
    }

    public ChargeBuilder workflow(TransactionWorkflowType workflow) {
        // Overrides the POS default with any value, null included.
        this.workflow = workflow;
        return this;
    }

    public ChargeBuilder scheme(PaymentDetailsScheme scheme) {
        // No scheme is set by default, so this field remains null unless the method is called.
        this.scheme = scheme;
        return this;
    }

    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }

}
