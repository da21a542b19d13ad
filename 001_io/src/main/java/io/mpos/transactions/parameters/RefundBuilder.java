package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;

public class RefundBuilder {

    TransactionType type;
    String transactionIdentifier;
    BigDecimal amount;
    Currency currency;
    String subject;
    String customIdentifier;

    private RefundBuilder() {
    }

    /**
     * Package-private and created through TransactionParameters.Builder.refund(String). The
     * referenced transaction identifier is fixed here, and the type is always REFUND.
     */
    RefundBuilder(final String transactionIdentifier) {
        this.transactionIdentifier = transactionIdentifier;
        this.type = TransactionType.REFUND;
    }

    /**
     * Sets the amount and currency of this Refund or overrides them.
     * @param amount amount of the Refund
     * @param currency currency of the Refund
     * @return ourselves, for fluent use
     */
	public RefundBuilder amountAndCurrency(final BigDecimal amount, final Currency currency) {
        // Leaving this uncalled builds a refund with null amount and currency.
        this.amount = amount;
        this.currency = currency;
        return this;
    }

    /**
     * Set the subject of this Refund or override it.
     * @param subject subject of the Refund
     * @return ourselves, for fluent use
     */
    public RefundBuilder subject(final String subject) {
        this.subject = subject;
        return this;
    }

    /**
     * Set a custom identifier for this Refund or override it.
     * @param customIdentifier custom identifier for the Refund
     * @return ourselves, for fluent use
     */
    public RefundBuilder customIdentifier(final String customIdentifier) {
        this.customIdentifier = customIdentifier;
        return this;
    }

    /**
     * Builds the actual refund TransactionParameters object.
     * @return built TransactionParameters object
     */
    public TransactionParameters build() {
        // Only this builder's fields are copied, so the result has no statement descriptor,
        // application fee, metadata or tip fields.
        return new DefaultTransactionParameters(this);
    }
}
