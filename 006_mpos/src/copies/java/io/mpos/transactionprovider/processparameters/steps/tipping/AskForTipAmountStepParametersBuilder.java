/*
 * Collects the optional settings for a tipping step that asks for the tip alone. build passes the
 * builder to TippingProcessStepParameters, which copies its fields and marks the step as not
 * asking for the total. Each setter returns the builder so calls can be chained. Unset fields keep
 * their defaults: add-tip confirmation on, total confirmation off, and everything else null.
 */
package io.mpos.transactionprovider.processparameters.steps.tipping;

import java.math.BigDecimal;

public class AskForTipAmountStepParametersBuilder {

    BigDecimal suggestedAmount;
    boolean showAddTipConfirmationScreen = true;
    boolean showTotalAmountConfirmationScreen = false;
    Integer integerDigits;
    Integer fractionDigits;
    BigDecimal maxTipAmount;

    /**
     * Package-private, so callers get an instance from
     * TippingProcessStepParameters.Builder.askForTipAmount().
     */
    AskForTipAmountStepParametersBuilder() {

    }

    //optional
    public AskForTipAmountStepParametersBuilder suggestedAmount(BigDecimal suggestedAmount) {
        this.suggestedAmount = suggestedAmount;
        return this;
    }

    //optional

    /**
     * @deprecated Use {@link AskForTipAmountStepParametersBuilder#showAddTipConfirmationScreen(boolean)} instead
     */
    @Deprecated
    public AskForTipAmountStepParametersBuilder showConfirmationScreen(boolean showAddTipConfirmationScreen) {
        // Writes the same field as showAddTipConfirmationScreen, so whichever of the two is called
        // last wins.
        this.showAddTipConfirmationScreen = showAddTipConfirmationScreen;
        return this;
    }

    //optional
    public AskForTipAmountStepParametersBuilder showAddTipConfirmationScreen(boolean showAddTipConfirmationScreen) {
        this.showAddTipConfirmationScreen = showAddTipConfirmationScreen;
        return this;
    }

    //optional
    public AskForTipAmountStepParametersBuilder numberFormat(int integerDigits, int fractionDigits) {
        // The two digit counts are set together; if numberFormat is never called, both stay null.
        this.integerDigits = integerDigits;
        this.fractionDigits = fractionDigits;
        return this;
    }

    //optional
    public AskForTipAmountStepParametersBuilder showTotalAmountConfirmationScreen(boolean showTotalAmountConfirmationScreen) {
        this.showTotalAmountConfirmationScreen = showTotalAmountConfirmationScreen;
        return this;
    }

    //optional
    public AskForTipAmountStepParametersBuilder maxTipAmount(BigDecimal maxTipAmount) {
        this.maxTipAmount = maxTipAmount;

        return this;
    }

    public TippingProcessStepParameters build() {
        return new TippingProcessStepParameters(this);
    }

}
