package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;

import java.math.BigDecimal;

public class CaptureBuilder {

    String transactionIdentifier;
    BigDecimal amount;
    Currency currency;

    private CaptureBuilder() {
    }

    /**
     * Package-private. Amount and currency stay null in the built capture unless amountAndCurrency
     * is called.
     */
    CaptureBuilder(final String transactionIdentifier) {
        this.transactionIdentifier = transactionIdentifier;
    }

    /**
     * Sets the amount and currency of this Capture or overrides them.
     * @param amount amount of the Capture
     * @param currency currency of the Capture
     * @return ourselves, for fluent use
     */
	public CaptureBuilder amountAndCurrency(final BigDecimal amount, final Currency currency) {
        this.amount = amount;
        this.currency = currency;
        return this;
    }

    /**
     * Builds the actual capture TransactionParameters object.
     * @return built TransactionParameters object
     */
    public TransactionParameters build() {
        // The built capture always has autoCapture true and no TransactionType.
        return new DefaultTransactionParameters(this);
    }
}
