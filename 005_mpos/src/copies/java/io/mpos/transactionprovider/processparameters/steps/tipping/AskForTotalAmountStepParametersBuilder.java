/*
 * Collects the settings for a tipping step that asks for the total amount instead of the tip.
 * build() hands this builder to the TippingProcessStepParameters constructor overload that sets
 * askForTotalAmount to true. Defaults match the tip builder: the add-tip screen is shown, the
 * total-amount screen is hidden, and the suggested amount and digit counts are null.
 */
package io.mpos.transactionprovider.processparameters.steps.tipping;

import java.math.BigDecimal;

public class AskForTotalAmountStepParametersBuilder {

    BigDecimal suggestedAmount;
    boolean showAddTipConfirmationScreen = true;
    boolean showTotalAmountConfirmationScreen = false;
    Integer integerDigits;
    Integer fractionDigits;
    /**
     * Only this builder carries this flag, and it stays false unless the setter below is called.
     */
    boolean zeroAmountDefaultsToTransactionAmount;

    public AskForTotalAmountStepParametersBuilder suggestedAmount(BigDecimal suggestedAmount) {
        this.suggestedAmount = suggestedAmount;
        return this;
    }

    /**
     * Writes the same field as showAddTipConfirmationScreen, so the later of the two calls wins.
     */
    @Deprecated
    public AskForTotalAmountStepParametersBuilder showConfirmationScreen(boolean showAddTipConfirmationScreen) {
        this.showAddTipConfirmationScreen = showAddTipConfirmationScreen;
        return this;
    }

    public AskForTotalAmountStepParametersBuilder showAddTipConfirmationScreen(boolean showAddTipConfirmationScreen) {
        this.showAddTipConfirmationScreen = showAddTipConfirmationScreen;
        return this;
    }

    public AskForTotalAmountStepParametersBuilder showTotalAmountConfirmationScreen(boolean showTotalAmountConfirmationScreen) {
        this.showTotalAmountConfirmationScreen = showTotalAmountConfirmationScreen;
        return this;
    }

    public AskForTotalAmountStepParametersBuilder zeroAmountDefaultsToTransactionAmount(boolean zeroAmountDefaultsToTransactionAmount) {
        this.zeroAmountDefaultsToTransactionAmount = zeroAmountDefaultsToTransactionAmount;
        return this;
    }

    /**
     * Leaving this uncalled keeps both digit counts null rather than zero.
     */
    public AskForTotalAmountStepParametersBuilder numberFormat(int integerDigits, int fractionDigits) {
        this.integerDigits = integerDigits;
        this.fractionDigits = fractionDigits;

        return this;
    }

    public TippingProcessStepParameters build() {
        return new TippingProcessStepParameters(this);
    }
}
