/*
 * Fluent builder for charge parameters: the amount and currency come from the package-private
 * constructor, each optional setter stores one value and returns this for chaining, and build
 * passes the builder to DefaultTransactionParameters, which copies the package-private fields
 * directly.
 */
package io.mpos.transactions.parameters;

import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionType;

import java.math.BigDecimal;
import java.util.Map;

public class ChargeBuilder {

    BigDecimal amount;
    Currency currency;
    TransactionType type;
    /**
     * Charges capture automatically unless autoCapture(false) is called.
     */
    boolean autoCapture = true;
    String subject;
    String customIdentifier;
    String statementDescriptor;
    BigDecimal applicationFee;
    BigDecimal includedTipAmount;
    Map<String, String> metadata;

    private ChargeBuilder() {
    }

    ChargeBuilder(BigDecimal amount, Currency currency) {
        this.type = TransactionType.CHARGE;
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
     * The map is kept by reference and build hands that same reference on, so later changes to the
     * caller's map show up in the built parameters.
     */
    public ChargeBuilder metadata(Map<String, String> metadata) {
        this.metadata = metadata;

        return this;
    }

    /**
     * May be called more than once; each call yields a new parameters object from the builder's
     * current values.
     */
    public TransactionParameters build() {
        return new DefaultTransactionParameters(this);
    }
}
