/*
 * Holds the settings of a tipping process step, whose type is reported as TIPPING. Its two
 * package-private constructors each take one of the two builders, and the nested Builder hands out
 * either builder. The constructor that runs decides askForTotalAmount. Values are copied from the
 * builder once, at build time, so a later change to a builder does not reach an instance that was
 * already built.
 */
package io.mpos.transactionprovider.processparameters.steps.tipping;

import io.mpos.transactionprovider.processparameters.steps.ProcessStepParameters;
import io.mpos.transactionprovider.processparameters.steps.ProcessStepParametersType;

import java.math.BigDecimal;

public class TippingProcessStepParameters implements ProcessStepParameters {

    /**
     * True only when built from the total-amount builder, and false when built from the tip-amount
     * one.
     */
    private boolean askForTotalAmount;
    private BigDecimal suggestedAmount;
    private boolean showAddTipConfirmationScreen;
    private boolean showTotalAmountConfirmationScreen;
    /**
     * Only the total-amount constructor sets this; when built from the tip-amount builder it stays
     * false.
     */
    private boolean zeroAmountDefaultsToTransactionAmount;
    private Integer integerDigits;
    private Integer fractionDigits;
    private BigDecimal maxTipAmount;

    /**
     * Private and empty, so code outside this class cannot create an instance without one of the
     * builders.
     */
    private TippingProcessStepParameters() {

    }

    TippingProcessStepParameters(AskForTipAmountStepParametersBuilder builder) {
        this.askForTotalAmount = false;
        this.suggestedAmount = builder.suggestedAmount;
        this.showAddTipConfirmationScreen = builder.showAddTipConfirmationScreen;
        this.showTotalAmountConfirmationScreen = builder.showTotalAmountConfirmationScreen;
        this.integerDigits = builder.integerDigits;
        this.fractionDigits = builder.fractionDigits;
        this.maxTipAmount = builder.maxTipAmount;
    }

    TippingProcessStepParameters(AskForTotalAmountStepParametersBuilder builder) {
        this.askForTotalAmount = true;
        this.suggestedAmount = builder.suggestedAmount;
        this.showAddTipConfirmationScreen = builder.showAddTipConfirmationScreen;
        this.showTotalAmountConfirmationScreen = builder.showTotalAmountConfirmationScreen;
        this.zeroAmountDefaultsToTransactionAmount = builder.zeroAmountDefaultsToTransactionAmount;
        this.integerDigits = builder.integerDigits;
        this.fractionDigits = builder.fractionDigits;
        this.maxTipAmount = builder.maxTipAmount;
    }

    @Override
    public ProcessStepParametersType getType() {
        return ProcessStepParametersType.TIPPING;
    }

    public BigDecimal getSuggestedAmount() {
        return suggestedAmount;
    }

    /**
     * @deprecated Use {@link TippingProcessStepParameters#isShowAddTipConfirmationScreen()} instead
     */
    @Deprecated
    public boolean isShowConfirmationScreen() {
        // Reads the same field as isShowAddTipConfirmationScreen.
        return showAddTipConfirmationScreen;
    }

    public boolean isShowAddTipConfirmationScreen() {
        return showAddTipConfirmationScreen;
    }

    public boolean isShowTotalAmountConfirmationScreen() {
        return showTotalAmountConfirmationScreen;
    }

    public boolean isZeroAmountDefaultsToTransactionAmount() {
        return zeroAmountDefaultsToTransactionAmount;
    }

    /**
     * Null if numberFormat was never called on the builder, because the Integer fields have no
     * default.
     */
    public Integer getIntegerDigits() {
        return integerDigits;
    }

    public Integer getFractionDigits() {
        return fractionDigits;
    }

    public boolean isAskForTotalAmount() {
        return askForTotalAmount;
    }

    public BigDecimal getMaxTipAmount() {
        return maxTipAmount;
    }

    /**
     * Start here: call askForTipAmount or askForTotalAmount, set any options, then call build.
     */
    public static class Builder {

        public AskForTipAmountStepParametersBuilder askForTipAmount() {
            return new AskForTipAmountStepParametersBuilder();
        }

        public AskForTotalAmountStepParametersBuilder askForTotalAmount() { return new AskForTotalAmountStepParametersBuilder(); }

    }

}
