package io.mpos.accessories.components.input.parameters;

import io.mpos.transactions.Currency;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Represents the necessary input parameters to ask for a tip input
 */
public class AskForTipParameters implements Serializable {

    /**
     * No setters exist, so these fields are only assigned by the constructors.
     */
    private BigDecimal transactionAmount;
    private Currency currency;
    private BigDecimal suggestedAmount;
    private boolean askForTotalAmount;
    private boolean showAddTipConfirmationScreen;
    private boolean showTotalAmountConfirmationScreen;
    private boolean zeroAmountDefaultsToTransactionAmount;
    /**
     * Null when numberFormat was not called on the builder; set together with fractionDigits.
     */
    private Integer integerDigits;
    private Integer fractionDigits;

    /**
     * Copies every setting from other but replaces the suggested amount, which may be null. other
     * must not be null.
     */
    public AskForTipParameters(final AskForTipParameters other, final BigDecimal suggestedAmount) {
        this.transactionAmount = other.transactionAmount;
        this.currency = other.currency;
        this.showAddTipConfirmationScreen = other.showAddTipConfirmationScreen;
        this.showTotalAmountConfirmationScreen = other.showTotalAmountConfirmationScreen;
        this.integerDigits = other.integerDigits;
        this.fractionDigits = other.fractionDigits;
        this.askForTotalAmount = other.askForTotalAmount;
        this.zeroAmountDefaultsToTransactionAmount = other.zeroAmountDefaultsToTransactionAmount;
        this.suggestedAmount = suggestedAmount;
    }

    /**
     * The tip flow always clears askForTotalAmount and zeroAmountDefaultsToTransactionAmount,
     * whatever the builder held.
     */
    AskForTipParameters(AskForTipAmountBuilder builder) {
        this.transactionAmount = builder.transactionAmount;
        this.currency = builder.currency;
        this.suggestedAmount = builder.suggestedAmount;
        this.showAddTipConfirmationScreen = builder.showAddTipConfirmationScreen;
        this.showTotalAmountConfirmationScreen = builder.showTotalAmountConfirmationScreen;
        this.integerDigits = builder.integerDigits;
        this.fractionDigits = builder.fractionDigits;
        this.askForTotalAmount = false;
        this.zeroAmountDefaultsToTransactionAmount = false;
    }

    /**
     * The total amount flow always sets askForTotalAmount and takes the zero-amount flag from the
     * builder.
     */
    AskForTipParameters(AskForTotalAmountBuilder builder) {
        this.transactionAmount = builder.transactionAmount;
        this.currency = builder.currency;
        this.suggestedAmount = builder.suggestedAmount;
        this.showAddTipConfirmationScreen = builder.showAddTipConfirmationScreen;
        this.showTotalAmountConfirmationScreen = builder.showTotalAmountConfirmationScreen;
        this.integerDigits = builder.integerDigits;
        this.fractionDigits = builder.fractionDigits;
        this.askForTotalAmount = true;
        this.zeroAmountDefaultsToTransactionAmount = builder.zeroAmountDefaultsToTransactionAmount;
    }

    /**
     * Returns the original transactionAmount
     */
    public BigDecimal getTransactionAmount() {
        return transactionAmount;
    }

    /**
     * Returns currency
     */
    public Currency getCurrency() {
        return currency;
    }

    /**
     * Returns pre-suggested tip value
     */
    public BigDecimal getSuggestedAmount() {
        return suggestedAmount;
    }

    /**
     * True only for parameters built by AskForTotalAmountBuilder or copied from such parameters.
     */
    public boolean isAskForTotalAmount() {
        return this.askForTotalAmount;
    }

    /**
     * @Deprecated in favor of
     * @{@link #isShowAddTipConfirmationScreen()}.
     */
    @Deprecated
    public boolean isShowConfirmationScreen() {
        // Returns the same flag as isShowAddTipConfirmationScreen.
        return showAddTipConfirmationScreen;
    }

    /**
     * Returns whether an additional screen should be used that asks the shopper to verify that the
     * entered tip is to be added when changed or confirmed with zero tip value (which does not represent a change to
     * what is provided as the input transactionAmount).
     */
    public boolean isShowAddTipConfirmationScreen() {
        return showAddTipConfirmationScreen;
    }

    /**
     * Returns whether an additional screen should be used that asks the shopper to verify that the
     * entered tip is to be added when there is a change to the currently provided total value, which is the
     * initial transactionAmount if ShowConfirmationScreen is not set, or InitialAmount + OldTip if available.
     */
    public boolean isShowTotalAmountConfirmationScreen() {
        return showTotalAmountConfirmationScreen;
    }

    /**
     * Returns whether a zero amount input defaults to the transaction amount.
     */
    public boolean isZeroAmountDefaultsToTransactionAmount() {
        // Always false for parameters built by AskForTipAmountBuilder.
        return zeroAmountDefaultsToTransactionAmount;
    }

    /**
     * Returns number format, if available: integer digits
     */
    public Integer getIntegerDigits() {
        return this.integerDigits;
    }

    /**
     * Returns number format, if available: fraction digits
     */
    public Integer getFractionDigits() {
        return this.fractionDigits;
    }

    /**
     * Holds no state; each call returns a new builder with its own defaults.
     */
    public static class Builder {

        /**
         * Provide initial transaction amount for which to ask for tipping input.
         * If no tipping confirmation screen is used the input tip is added to the
         * transaction amount as default.
         * If the suggested amount / current tip amount is changed,
         * that value is added to the transaction amount.
         */
        public AskForTipAmountBuilder askForTipAmount(final BigDecimal transactionAmount, final Currency currency) {
            return new AskForTipAmountBuilder(transactionAmount, currency);
        }

        /**
         * Provide the original transaction amount for which to ask for total transaction amount.
         * If no tipping confirmation screen is used the original transaction amount is used as default.
         * If the suggested amount / current amount is changed, that value is used.
         */
        public AskForTotalAmountBuilder askForTotalAmount(final BigDecimal transactionAmount, final Currency currency) {
            return new AskForTotalAmountBuilder(transactionAmount, currency);
        }
    }
}
