/*
 * Collects the values for a refund that references no earlier transaction; amount and currency are
 * fixed by the constructor and have no setters. Optional setters fill subject, custom identifier,
 * statement descriptor, application fee, metadata and workflow, each returning the builder. build
 * turns the current state into REFUND parameters with no referenced identifier.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;
import io.mpos.transactions.parameters.validation.ParametersValidationUtils;

import java.math.BigDecimal;
import java.util.Map;

public class StandaloneRefundBuilder {
    TransactionType type;
    BigDecimal amount;
    Currency currency;
    String subject;
    String customIdentifier;
    String statementDescriptor;
    BigDecimal applicationFee;
    Map<String, String> metadata;
    TransactionWorkflowType workflow;

    private StandaloneRefundBuilder() {
        //Empty constructor
    }

    /**
     * Reached through TransactionParameters.Builder.refund(BigDecimal, Currency); it presets type
     * REFUND and workflow POS, which the workflow setter can still replace.
     */
    StandaloneRefundBuilder(BigDecimal amount, Currency currency) {
        this.type = TransactionType.REFUND;
        this.amount = amount;
        this.currency = currency;
        this.workflow = TransactionWorkflowType.POS;
    }

    public StandaloneRefundBuilder subject(String subject) {
        this.subject = subject;
        return this;
    }

    public StandaloneRefundBuilder customIdentifier(String customIdentifier) {
        // The identifier is checked by ParametersValidationUtils before the field is assigned.
        ParametersValidationUtils.assertValidCustomIdentifier(customIdentifier);
        this.customIdentifier = customIdentifier;
        return this;
    }

    public StandaloneRefundBuilder statementDescriptor(String statementDescriptor) {
        this.statementDescriptor = statementDescriptor;
        return this;
    }

    public StandaloneRefundBuilder applicationFee(BigDecimal applicationFee) {
        this.applicationFee = applicationFee;
        return this;
    }

    public StandaloneRefundBuilder metadata(Map<String, String> metadata) {
        // The map object is passed to the built parameters as it is, so later edits to it show
        // through their getMetadata.
        this.metadata = metadata;
        return this;
    }

    public StandaloneRefundBuilder workflow(TransactionWorkflowType workflow) {
        this.workflow = workflow;
        return this;
    }

    /**
     * Can be called more than once; each call creates a new parameters object from the current
     * fields.
     */
    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }
}
