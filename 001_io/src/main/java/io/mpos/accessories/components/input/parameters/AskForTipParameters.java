/*
 * Holds the settings for asking the consumer for a tip, either as a tip amount or as a total
 * amount that includes the tip. The nested Builder picks the mode by returning an
 * AskForTipAmountBuilder or an AskForTotalAmountBuilder. Each of those passes itself from build()
 * to the matching package-private constructor, and askForTotalAmount records which one was used. A
 * public copy constructor keeps all settings but swaps in another suggested amount. Fields have
 * getters only, so values are fixed once built.
 */
package io.mpos.accessories.components.input.parameters;

import io.mpos.transactions.Currency;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * AskForTipParameters object.
 */
public class AskForTipParameters implements Serializable {

    private BigDecimal transactionAmount;

    private Currency currency;

    private BigDecimal suggestedAmount;

    /**
     * True only when built from an AskForTotalAmountBuilder.
     */
    private boolean askForTotalAmount;

    private boolean showConfirmationScreen;

    /**
     * Always false when built from an AskForTipAmountBuilder; only the total-amount builder can
     * set it.
     */
    private boolean zeroAmountDefaultsToTransactionAmount;

    /**
     * Null when numberFormat was never called on the builder, and likewise for fractionDigits.
     */
    private Integer integerDigits;

    private Integer fractionDigits;

    /**
     * Copies every field from the given object except suggestedAmount, which comes from the
     * argument. For example, a total-amount object suggesting 5.00, copied with 7.00, stays a
     * total-amount object but suggests 7.00. A null source throws NullPointerException.
     */
    public AskForTipParameters(AskForTipParameters askForTipParameters, BigDecimal suggestedAmount) {
        this.transactionAmount = askForTipParameters.transactionAmount;
        this.currency = askForTipParameters.currency;
        this.showConfirmationScreen = askForTipParameters.showConfirmationScreen;
        this.integerDigits = askForTipParameters.integerDigits;
        this.fractionDigits = askForTipParameters.fractionDigits;
        this.askForTotalAmount = askForTipParameters.askForTotalAmount;
        this.zeroAmountDefaultsToTransactionAmount = askForTipParameters.zeroAmountDefaultsToTransactionAmount;
        this.suggestedAmount = suggestedAmount;
    }

    AskForTipParameters(AskForTipAmountBuilder askForTipAmountBuilder) {
        this.transactionAmount = askForTipAmountBuilder.transactionAmount;
        this.currency = askForTipAmountBuilder.currency;
        this.suggestedAmount = askForTipAmountBuilder.suggestedAmount;
        this.showConfirmationScreen = askForTipAmountBuilder.showConfirmationScreen;
        this.integerDigits = askForTipAmountBuilder.integerDigits;
        this.fractionDigits = askForTipAmountBuilder.fractionDigits;
        this.askForTotalAmount = false;
        this.zeroAmountDefaultsToTransactionAmount = false;
    }

    AskForTipParameters(AskForTotalAmountBuilder askForTotalAmountBuilder) {
        this.transactionAmount = askForTotalAmountBuilder.transactionAmount;
        this.currency = askForTotalAmountBuilder.currency;
        this.suggestedAmount = askForTotalAmountBuilder.suggestedAmount;
        this.showConfirmationScreen = askForTotalAmountBuilder.showConfirmationScreen;
        this.integerDigits = askForTotalAmountBuilder.integerDigits;
        this.fractionDigits = askForTotalAmountBuilder.fractionDigits;
        this.askForTotalAmount = true;
        this.zeroAmountDefaultsToTransactionAmount = askForTotalAmountBuilder.zeroAmountDefaultsToTransactionAmount;
    }

    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    public Currency getCurrency() {
        return currency;
    }

    public BigDecimal getSuggestedAmount() {
        return suggestedAmount;
    }

    public boolean isAskForTotalAmount() {
        return askForTotalAmount;
    }

    public boolean isShowConfirmationScreen() {
        return showConfirmationScreen;
    }

    public boolean isZeroAmountDefaultsToTransactionAmount() {
        return zeroAmountDefaultsToTransactionAmount;
    }

    public Integer getIntegerDigits() {
        return integerDigits;
    }

    public Integer getFractionDigits() {
        return fractionDigits;
    }

    /**
     * Entry point: the mode is chosen by which method is called here, and the transaction amount
     * and currency are fixed at that point.
     */
    public static class Builder {

        public AskForTotalAmountBuilder askForTotalAmount(BigDecimal transactionAmount, Currency currency) {
            return new AskForTotalAmountBuilder(transactionAmount, currency);
        }

        public AskForTipAmountBuilder askForTipAmount(BigDecimal transactionAmount, Currency currency) {
            return new AskForTipAmountBuilder(transactionAmount, currency);
        }
    }
}
