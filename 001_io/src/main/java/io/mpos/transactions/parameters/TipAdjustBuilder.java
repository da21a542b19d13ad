/*
 * Takes the referenced transaction identifier, the amount and the currency at once through its
 * only non-private constructor, which is package-private. build() passes them to
 * DefaultTransactionParameters, which marks the result TIP_ADJUST.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;

import java.math.BigDecimal;

public class TipAdjustBuilder {

    String transactionIdentifier;
    BigDecimal amount;
    Currency currency;

    private TipAdjustBuilder() {
    }

    TipAdjustBuilder(String transactionIdentifier, BigDecimal amount, Currency currency) {
        this.transactionIdentifier = transactionIdentifier;
        this.amount = amount;
        this.currency = currency;
    }

    /**
     * Builds the actual tip adjust TransactionParameters object.
     * @return built TransactionParameters object
     */
    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }
}
