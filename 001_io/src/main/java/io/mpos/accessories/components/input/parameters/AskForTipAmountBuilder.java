/*
 * Collects settings for a tip-amount prompt and turns them into an AskForTipParameters whose
 * askForTotalAmount flag is false. It is obtained through
 * AskForTipParameters.Builder.askForTipAmount because its constructors are not public, and every
 * setter returns the builder for chaining.
 */
package io.mpos.accessories.components.input.parameters;

import io.mpos.transactions.Currency;

import java.math.BigDecimal;

public class AskForTipAmountBuilder {


    BigDecimal transactionAmount;
    Currency currency;
    BigDecimal suggestedAmount;
    boolean showConfirmationScreen;
    Integer integerDigits;
    Integer fractionDigits;

    private AskForTipAmountBuilder() {
    }

    /**
     * The confirmation screen is on by default, while suggestedAmount and both digit counts stay
     * null until set.
     */
    AskForTipAmountBuilder(BigDecimal transactionAmount, Currency currency) {
        showConfirmationScreen = true;
        this.transactionAmount = transactionAmount;
        this.currency = currency;
    }

    public AskForTipAmountBuilder suggestedAmount(BigDecimal suggestedAmount) {
        this.suggestedAmount = suggestedAmount;
        return this;
    }

    public AskForTipAmountBuilder showConfirmationScreen(boolean showConfirmationScreen) {
        this.showConfirmationScreen = showConfirmationScreen;
        return this;
    }

    public AskForTipAmountBuilder numberFormat(int integerDigits, int fractionDigits) {
        this.integerDigits = integerDigits;
        this.fractionDigits = fractionDigits;
        return this;
    }

    /**
     * Each call creates a new object from the current fields, so setter calls made afterwards do
     * not change objects already built.
     */
    public AskForTipParameters build() {
        return new AskForTipParameters(this);
    }
}
