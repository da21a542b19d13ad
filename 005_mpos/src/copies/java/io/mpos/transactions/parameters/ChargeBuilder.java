/*
 * Gathers the settings of a charge step by step. Each setter stores its value and returns the same
 * builder so calls can be chained. Then build passes the whole builder to
 * DefaultTransactionParameters, which copies every field and marks the result as CHARGE.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.math.BigDecimal;
import java.util.Map;

public class ChargeBuilder {

    TransactionType type;
    BigDecimal amount;
    Currency currency;
    boolean autoCapture;
    String subject;
    String customIdentifier;
    String statementDescriptor;
    BigDecimal applicationFee;
    BigDecimal includedTipAmount;
    Map<String, String> metadata;
    boolean tipAdjustable;
    TransactionWorkflowType workflow;

    private ChargeBuilder() {}

    /**
     * Starts from these defaults: auto capture on, tip adjustment off, type CHARGE and the POS
     * workflow. Subject, identifiers, fee, tip and metadata stay null until their setter is
     * called.
     */
    ChargeBuilder(BigDecimal amount, Currency currency) {
        this.autoCapture = true;
        this.tipAdjustable = false;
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

    /**
     * The map is kept as passed, and the charge constructor of DefaultTransactionParameters stores
     * that same reference, so changes made to the map after build are seen by the built
     * parameters.
     */
    public ChargeBuilder metadata(Map<String, String> metadata) {
        this.metadata = metadata;
        return this;
    }

    public ChargeBuilder tipAdjustable(boolean tipAdjustable) {
        this.tipAdjustable = tipAdjustable;
        return this;
    }

    public ChargeBuilder workflow(TransactionWorkflowType workflow) {
        this.workflow = workflow;
        return this;
    }

    /**
     * Each call creates a new parameters object from the current builder state, so the builder can
     * be changed and built again.
     */
    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }
}
