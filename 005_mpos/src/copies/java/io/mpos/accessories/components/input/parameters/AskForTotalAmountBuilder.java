package io.mpos.accessories.components.input.parameters;

import io.mpos.transactions.Currency;

import java.math.BigDecimal;

/**
 * Builder for asking for a total amount using a @{@link AskForTipParameters} object
 */
public class AskForTotalAmountBuilder {

    BigDecimal transactionAmount;
    Currency currency;
    BigDecimal suggestedAmount;
    boolean showAddTipConfirmationScreen;
    boolean showTotalAmountConfirmationScreen;
    /**
     * Only this builder carries the zero-amount flag; the tip builder has no such field.
     */
    boolean zeroAmountDefaultsToTransactionAmount;
    Integer integerDigits;
    Integer fractionDigits;

    private AskForTotalAmountBuilder() {
    }

    /**
     * Defaults: add-tip confirmation on, total confirmation off, zero-amount default off;
     * suggestedAmount and the digit counts stay null.
     */
    AskForTotalAmountBuilder(final BigDecimal transactionAmount, final Currency currency) {
        this.showAddTipConfirmationScreen = true;
        this.showTotalAmountConfirmationScreen = false;
        this.zeroAmountDefaultsToTransactionAmount = false;
        this.transactionAmount = transactionAmount;
        this.currency = currency;
    }

    /**
     * Suggest a default amount value
     */
    public AskForTotalAmountBuilder suggestedAmount(final BigDecimal suggestedAmount) {
        this.suggestedAmount = suggestedAmount;
        return this;
    }

    /**
     * @Deprecated in favor of
     * @{@link #showAddTipConfirmationScreen(boolean)}
     * and
     * @{@link #showTotalAmountConfirmationScreen(boolean)}
     * respectively
     */
    @Deprecated
    public AskForTotalAmountBuilder showConfirmationScreen(final boolean showAddTipConfirmationScreen) {
        // Sets only the add-tip flag; the total confirmation flag is untouched.
        this.showAddTipConfirmationScreen = showAddTipConfirmationScreen;
        return this;
    }

    /**
     * Enable/disable an additional screen asking for confirmation of the case that the amount equals the
     * initial amount provided as input.
     * Enabled by default.
     */
    public AskForTotalAmountBuilder showAddTipConfirmationScreen(final boolean showAddTipConfirmationScreen) {
        this.showAddTipConfirmationScreen = showAddTipConfirmationScreen;
        return this;
    }

    /**
     * Enable/disable an additional screen asking for confirmation of the total amount after tip
     * is added.
     * Disabled by default.
     */
    public AskForTotalAmountBuilder showTotalAmountConfirmationScreen(final boolean showTotalAmountConfirmationScreen) {
        this.showTotalAmountConfirmationScreen = showTotalAmountConfirmationScreen;
        return this;
    }

    /**
     * Setting this flag will alter screen 1, asking the user to enter the total amount.
     * <p>
     * If this flag is set to "true", the screen will show an empty form for number entry and pressing confirm
     * will trigger the callback immediately with the transaction parameter amount.
     * <p>
     * If the flag is set to "false", the screen will be pre-filled with the value provided as transaction parameter.
     */
    public AskForTotalAmountBuilder zeroAmountDefaultsToTransactionAmount(final boolean zeroAmountDefaultsToTransactionAmount) {
        // Unlike the other settings, this flag changes how the first entry screen is prefilled and
        // what an empty confirm returns.
        this.zeroAmountDefaultsToTransactionAmount = zeroAmountDefaultsToTransactionAmount;
        return this;
    }

    /**
     * Alter the screen's display format to fit varying numbers of integer and fraction digits
     */
    public AskForTotalAmountBuilder numberFormat(final int integerDigits, final int fractionDigits) {
        // Both ints are autoboxed, so after this call both digit counts are non-null.
        this.integerDigits = integerDigits;
        this.fractionDigits = fractionDigits;
        return this;
    }

    /**
     * The resulting parameters have askForTotalAmount set to true.
     */
    public AskForTipParameters build() {
        return new AskForTipParameters(this);
    }

}
