/*
 * Builds parameters for a refund of an earlier transaction. The constructor stores the referenced
 * identifier and the defaults REFUND and POS, and chained setters add optional values. Then build
 * hands the builder to DefaultTransactionParameters, which marks the result as REFUND.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;
import io.mpos.transactions.TransactionWorkflowType;

import java.math.BigDecimal;

public class RefundBuilder {

    TransactionType type;
    String transactionIdentifier;
    BigDecimal amount;
    Currency currency;
    String subject;
    String customIdentifier;
    TransactionWorkflowType workflow;

    private RefundBuilder() {}

    RefundBuilder(String referencedTransactionIdentifier) {
        this.transactionIdentifier = referencedTransactionIdentifier;
        type = TransactionType.REFUND;
        this.workflow = TransactionWorkflowType.POS;
    }

    /**
     * Without this call amount and currency stay null in the built parameters; this method sets
     * both together.
     */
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
        this.customIdentifier = customIdentifier;
        return this;
    }

    public RefundBuilder workflow(TransactionWorkflowType workflow) {
        this.workflow = workflow;
        return this;
    }

    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }
}
