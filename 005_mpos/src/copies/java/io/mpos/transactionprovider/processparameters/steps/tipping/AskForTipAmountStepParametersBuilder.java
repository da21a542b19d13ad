/*
 * Collects the settings for a tipping step that asks for the tip alone. Each setter returns the
 * same builder, so calls can be chained, and build() passes the builder to the
 * TippingProcessStepParameters constructor, which reads its package-private fields directly.
 * Fields never set keep their defaults: the add-tip screen is shown, the total-amount screen is
 * hidden, and the suggested amount and digit counts stay null.
 */
package io.mpos.transactionprovider.processparameters.steps.tipping;

import java.math.BigDecimal;

public class AskForTipAmountStepParametersBuilder {

    BigDecimal suggestedAmount;
    boolean showAddTipConfirmationScreen = true;
    boolean showTotalAmountConfirmationScreen = false;
    Integer integerDigits;
    Integer fractionDigits;

    public AskForTipAmountStepParametersBuilder suggestedAmount(BigDecimal suggestedAmount) {
        this.suggestedAmount = suggestedAmount;
        return this;
    }

    /**
     * Writes the same field as showAddTipConfirmationScreen, so whichever of the two is called
     * last wins.
     */
    @Deprecated
    public AskForTipAmountStepParametersBuilder showConfirmationScreen(boolean showAddTipConfirmationScreen) {
        this.showAddTipConfirmationScreen = showAddTipConfirmationScreen;
        return this;
    }

    public AskForTipAmountStepParametersBuilder showAddTipConfirmationScreen(boolean showAddTipConfirmationScreen) {
        this.showAddTipConfirmationScreen = showAddTipConfirmationScreen;
        return this;
    }

    /**
     * Both counts are boxed into Integer fields that stay null until this is called.
     */
    public AskForTipAmountStepParametersBuilder numberFormat(int integerDigits, int fractionDigits) {
        this.integerDigits = integerDigits;
        this.fractionDigits = fractionDigits;

        return this;
    }

    public AskForTipAmountStepParametersBuilder showTotalAmountConfirmationScreen(boolean showTotalAmountConfirmationScreen) {
        this.showTotalAmountConfirmationScreen = showTotalAmountConfirmationScreen;
        return this;
    }

    public TippingProcessStepParameters build() {
        return new TippingProcessStepParameters(this);
    }
}
