/*
 * Collects the values for refunding an earlier transaction, identified by the identifier given to
 * the constructor, and turns them into REFUND parameters through build. Each setter returns the
 * builder so calls can be chained, and later calls overwrite earlier ones.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;
import io.mpos.transactions.parameters.validation.ParametersValidationUtils;

import java.math.BigDecimal;

public class RefundBuilder {
    TransactionType type;
    String transactionIdentifier;
    BigDecimal amount;
    Currency currency;
    String subject;
    String customIdentifier;
    TransactionWorkflowType workflow;

    private RefundBuilder() {
        //Empty constructor
    }

    /**
     * Reached through TransactionParameters.Builder.refund(String); it presets type REFUND and
     * workflow POS, which the workflow setter can still replace.
     */
    RefundBuilder(String transactionIdentifier) {
        this.transactionIdentifier = transactionIdentifier;
        type = TransactionType.REFUND;
        workflow = TransactionWorkflowType.POS;
    }

    public RefundBuilder amountAndCurrency(BigDecimal amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;
        return this;
    }

    public RefundBuilder subject(String subject) {
        this.subject = subject;
        return this;
    }

    public RefundBuilder customIdentifier(String customIdentifier) {
        // The identifier is checked by ParametersValidationUtils before the field is assigned.
        ParametersValidationUtils.assertValidCustomIdentifier(customIdentifier);
        this.customIdentifier = customIdentifier;
        return this;
    }

    public RefundBuilder workflow(TransactionWorkflowType workflow) {
        this.workflow = workflow;
        return this;
    }

    /**
     * Each call returns a new parameters object from the builder's current values. Amount and
     * currency are not required, so they come out null if never set.
     */
    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }
}
