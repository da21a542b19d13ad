/*
 * Collects the identifier of the transaction to capture, plus an amount and currency that stay
 * null unless amountAndCurrency is called, then passes itself to DefaultTransactionParameters,
 * which reads these package-private fields directly.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;

public class CaptureBuilder {

    String transactionIdentifier;
    BigDecimal amount;
    Currency currency;
    /**
     * Fixed to CHARGE; no method of this builder changes it.
     */
    TransactionType type = TransactionType.CHARGE;

    private CaptureBuilder() {
    }

    CaptureBuilder(String transactionIdentifier) {
        this.transactionIdentifier = transactionIdentifier;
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
