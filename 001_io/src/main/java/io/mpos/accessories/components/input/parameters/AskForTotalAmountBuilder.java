/*
 * Collects settings for a total-amount prompt and builds an AskForTipParameters with
 * askForTotalAmount set to true. It is reached through
 * AskForTipParameters.Builder.askForTotalAmount and differs from the tip builder only by the
 * zeroAmountDefaultsToTransactionAmount option.
 */
package io.mpos.accessories.components.input.parameters;

import io.mpos.transactions.Currency;

import java.math.BigDecimal;

public class AskForTotalAmountBuilder {


    BigDecimal transactionAmount;
    Currency currency;
    BigDecimal suggestedAmount;
    boolean showConfirmationScreen;
    boolean zeroAmountDefaultsToTransactionAmount;
    Integer integerDigits;
    Integer fractionDigits;

    private AskForTotalAmountBuilder() {
    }

    /**
     * Defaults are confirmation screen on and a zero amount not replaced by the transaction
     * amount; the suggested amount and digit counts stay null until set.
     */
    AskForTotalAmountBuilder(BigDecimal transactionAmount, Currency currency) {
        this.showConfirmationScreen = true;
        this.zeroAmountDefaultsToTransactionAmount = false;
        this.transactionAmount = transactionAmount;
        this.currency = currency;
    }

    public AskForTotalAmountBuilder suggestedAmount(BigDecimal suggestedAmount) {
        this.suggestedAmount = suggestedAmount;
        return this;
    }

    public AskForTotalAmountBuilder showConfirmationScreen(boolean showConfirmationScreen) {
        this.showConfirmationScreen = showConfirmationScreen;
        return this;
    }

    public AskForTotalAmountBuilder zeroAmountDefaultsToTransactionAmount(boolean zeroAmount) {
        this.zeroAmountDefaultsToTransactionAmount = zeroAmount;
        return this;
    }

    /**
     * Both counts are stored boxed, so null in the built object means no format was chosen.
     */
    public AskForTotalAmountBuilder numberFormat(int integerDigits, int fractionDigits) {
        this.integerDigits = integerDigits;
        this.fractionDigits = fractionDigits;
        return this;
    }

    public AskForTipParameters build() {
        return new AskForTipParameters(this);
    }
}
