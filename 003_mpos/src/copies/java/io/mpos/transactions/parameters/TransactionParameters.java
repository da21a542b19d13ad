package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Map;

/**
 * Extends Serializable, so every field value an implementation holds must itself be serializable.
 */
public interface TransactionParameters extends Serializable {

    /**
     * The kind of parameters (charge, refund or capture). This is separate from getType, which a
     * capture still reports as CHARGE.
     */
    Type getParametersType();

    BigDecimal getAmount();

    Currency getCurrency();

    TransactionType getType();

    boolean isAutoCapture();

    String getSubject();

    String getCustomIdentifier();

    /**
     * The transaction a refund or capture acts on. It is null for charges built here.
     */
    String getReferencedTransactionIdentifier();

    String getStatementDescriptor();

    BigDecimal getApplicationFee();

    BigDecimal getIncludedTipAmount();

    Map<String, String> getMetadata();

    /**
     * Builder for {@link TransactionParameters}.
     */
    class Builder {

        /**
         * Returns a builder for a charge transaction.
         *
         * @param amount The amount to be charged.
         * @param currency The currency to be charged.
         * @return A charge builder to specify additional properties.
         */
        public ChargeBuilder charge(BigDecimal amount, Currency currency) {
            // The builder constructors are package-private, so these methods are the only way to
            // get a builder from outside the package.
            return new ChargeBuilder(amount, currency);
        }

        /**
         * Returns a builder for a refund transaction.
         *
         * @param transactionIdentifier The identifier of the transaction to be refunded.
         * @return A refund builder to specify additional properties.
         */
        public RefundBuilder refund(String transactionIdentifier) {
            return new RefundBuilder(transactionIdentifier);
        }

        /**
         * Returns a builder for a capture transaction.
         *
         * @param transactionIdentifier The identifier of the transaction to be captured.
         * @return A capture builder to specify additional properties.
         */
        public CaptureBuilder capture(String transactionIdentifier) {
            return new CaptureBuilder(transactionIdentifier);
        }
    }

    /**
     * Outlines the type of parameters, ie. the type of transaction to be created.
     */
    enum Type {

        /**
         * Parameter to create a charge.
         */
        CHARGE,

        /**
         * Parameter to create a refund.
         */
        REFUND,

        /**
         * Parameter to create a capture.
         */
        CAPTURE
    }
}
