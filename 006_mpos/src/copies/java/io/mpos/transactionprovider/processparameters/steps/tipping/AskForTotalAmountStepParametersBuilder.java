/*
 * Collects the optional settings for a tipping step that asks for the total amount. build passes
 * the builder to TippingProcessStepParameters, which copies every field and sets the step to ask
 * for the total. Setters return the builder so calls can be chained. Anything never set keeps its
 * default: add-tip confirmation on, total confirmation off, the zero-amount fallback off, and the
 * amounts and digit counts null.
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
     * The tip-amount builder has no such field, so only parameters built here can carry a true
     * value.
     */
    boolean zeroAmountDefaultsToTransactionAmount;
    BigDecimal maxTipAmount;

    /**
     * Package-private, so callers reach it through
     * TippingProcessStepParameters.Builder.askForTotalAmount().
     */
    AskForTotalAmountStepParametersBuilder() {

    }

    //optional
    public AskForTotalAmountStepParametersBuilder suggestedAmount(BigDecimal suggestedAmount) {
        this.suggestedAmount = suggestedAmount;
        return this;
    }

    //optional

    /**
     * @deprecated Use {@link AskForTotalAmountStepParametersBuilder#showAddTipConfirmationScreen(boolean)} instead
     */
    @Deprecated
    public AskForTotalAmountStepParametersBuilder showConfirmationScreen(boolean showAddTipConfirmationScreen) {
        // Writes the same field as showAddTipConfirmationScreen; the later call decides the value.
        this.showAddTipConfirmationScreen = showAddTipConfirmationScreen;
        return this;
    }

    //optional
    public AskForTotalAmountStepParametersBuilder showAddTipConfirmationScreen(boolean showAddTipConfirmationScreen) {
        this.showAddTipConfirmationScreen = showAddTipConfirmationScreen;
        return this;
    }

    //optional
    public AskForTotalAmountStepParametersBuilder showTotalAmountConfirmationScreen(boolean showTotalAmountConfirmationScreen) {
        this.showTotalAmountConfirmationScreen = showTotalAmountConfirmationScreen;
        return this;
    }

    //optional
    public AskForTotalAmountStepParametersBuilder zeroAmountDefaultsToTransactionAmount(boolean zeroAmountDefaultsToTransactionAmount) {
        this.zeroAmountDefaultsToTransactionAmount = zeroAmountDefaultsToTransactionAmount;
        return this;
    }

    //optional
    public AskForTotalAmountStepParametersBuilder numberFormat(int integerDigits, int fractionDigits) {
        // Both values are taken together; without this call the parameters report null for each.
        this.integerDigits = integerDigits;
        this.fractionDigits = fractionDigits;return this;
    }

    //optional
    public AskForTotalAmountStepParametersBuilder maxTipAmount(BigDecimal maxTipAmount) {
        this.maxTipAmount = maxTipAmount;

        return this;
    }

    public TippingProcessStepParameters build() {
        return new TippingProcessStepParameters(this);
    }

}
