package io.mpos.accessories.components.input.parameters;

import io.mpos.transactions.Currency;

import java.math.BigDecimal;

/**
 * Builder for asking for a tip amount using a @{@link AskForTipParameters} object
 */
public class AskForTipAmountBuilder {

    BigDecimal transactionAmount;
    Currency currency;
    BigDecimal suggestedAmount;
    boolean showAddTipConfirmationScreen;
    boolean showTotalAmountConfirmationScreen;
    /**
     * Boxed so null means no number format was set; numberFormat always sets both together.
     */
    Integer integerDigits;
    Integer fractionDigits;

    private AskForTipAmountBuilder() {
    }

    /**
     * Defaults: add-tip confirmation on, total confirmation off; suggestedAmount and the digit
     * counts stay null until set.
     */
    AskForTipAmountBuilder(final BigDecimal transactionAmount, final Currency currency) {
        this.showAddTipConfirmationScreen = true;
        this.showTotalAmountConfirmationScreen = false;
        this.transactionAmount = transactionAmount;
        this.currency = currency;
    }

    /**
     * Suggest a default tip value
     */
    public AskForTipAmountBuilder suggestedAmount(final BigDecimal suggestedAmount) {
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
    public AskForTipAmountBuilder showConfirmationScreen(final boolean showConfirmationScreen) {
        // Sets only the add-tip flag and leaves the total confirmation flag as it was.
        this.showAddTipConfirmationScreen = showConfirmationScreen;
        return this;
    }

    /**
     * Enable/disable an additional screen asking for confirmation of the case that no tip should be added,
     * i.e. both entered tip and suggested Amount would result in a zero amount tip.
     * Enabled by default.
     */
    public AskForTipAmountBuilder showAddTipConfirmationScreen(final boolean showConfirmationScreen) {
        this.showAddTipConfirmationScreen = showConfirmationScreen;
        return this;
    }

    /**
     * Enable/disable an additional screen asking for confirmation of the total amount after tip
     * is added.
     * Disabled by default.
     */
    public AskForTipAmountBuilder showTotalAmountConfirmationScreen(final boolean showTotalAmountConfirmationScreen) {
        this.showTotalAmountConfirmationScreen = showTotalAmountConfirmationScreen;
        return this;
    }

    /**
     * Alter the screen's display format to fit varying numbers of integer and fraction digits
     */
    public AskForTipAmountBuilder numberFormat(final int integerDigits, final int fractionDigits) {
        // Both ints are autoboxed, so after this call neither digit count is null.
        this.integerDigits = integerDigits;
        this.fractionDigits = fractionDigits;
        return this;
    }

    /**
     * Parameters built here always have askForTotalAmount and
     * zeroAmountDefaultsToTransactionAmount set to false.
     */
    public AskForTipParameters build() {
        return new AskForTipParameters(this);
    }

}
