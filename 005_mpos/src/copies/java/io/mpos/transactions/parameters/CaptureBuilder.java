/*
 * Collects the referenced transaction identifier and an optional amount and currency for a
 * capture. Then build turns it into DefaultTransactionParameters of type CAPTURE, with auto
 * capture on and the POS workflow.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;

import java.math.BigDecimal;

public class CaptureBuilder {

    String transactionIdentifier;
    BigDecimal amount;
    Currency currency;

    private CaptureBuilder() {}

    CaptureBuilder(String referencedTransactionIdentifier) {
        this.transactionIdentifier = referencedTransactionIdentifier;
    }

    public CaptureBuilder amountAndCurrency(BigDecimal amount, Currency currency) {
        this.amount = amount;
        this.currency = currency;

        return this;
    }

    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }
}
