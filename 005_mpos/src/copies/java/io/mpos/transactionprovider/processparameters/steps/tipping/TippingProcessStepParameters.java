/*
 * Holds the finished settings of a tipping step, and exposes them only through getters. Each
 * package-private constructor copies the fields of one builder once. The constructor chosen also
 * fixes askForTotalAmount: it is false for the tip builder and true for the total builder. Because
 * the values are copied at build time, changing a builder afterwards leaves objects built earlier
 * unchanged.
 */
package io.mpos.transactionprovider.processparameters.steps.tipping;

import io.mpos.transactionprovider.processparameters.steps.ProcessStepParameters;
import io.mpos.transactionprovider.processparameters.steps.ProcessStepParametersType;

import java.math.BigDecimal;

public class TippingProcessStepParameters implements ProcessStepParameters {

    /**
     * Set only by the constructors, and it records which of the two builders produced this object.
     */
    private boolean askForTotalAmount;
    private BigDecimal suggestedAmount;
    private boolean showAddTipConfirmationScreen;
    private boolean showTotalAmountConfirmationScreen;

    /**
     * Stays false for objects built from the tip builder, because that constructor does not copy
     * it.
     */
    private boolean zeroAmountDefaultsToTransactionAmount;

    /**
     * Both are null unless numberFormat was called on the builder.
     */
    private Integer integerDigits;
    private Integer fractionDigits;

    /**
     * Being private, it keeps instances from being created outside the two builder paths.
     */
    private TippingProcessStepParameters() {
        // not used
    }

    TippingProcessStepParameters(AskForTipAmountStepParametersBuilder builder) {
        this.askForTotalAmount = false;
        this.suggestedAmount = builder.suggestedAmount;
        this.showAddTipConfirmationScreen = builder.showAddTipConfirmationScreen;
        this.showTotalAmountConfirmationScreen = builder.showTotalAmountConfirmationScreen;
        this.integerDigits = builder.integerDigits;
        this.fractionDigits = builder.fractionDigits;
    }

    TippingProcessStepParameters(AskForTotalAmountStepParametersBuilder builder) {
        this.askForTotalAmount = true;
        this.suggestedAmount = builder.suggestedAmount;
        this.showAddTipConfirmationScreen = builder.showAddTipConfirmationScreen;
        this.showTotalAmountConfirmationScreen = builder.showTotalAmountConfirmationScreen;
        this.zeroAmountDefaultsToTransactionAmount = builder.zeroAmountDefaultsToTransactionAmount;
        this.integerDigits = builder.integerDigits;
        this.fractionDigits = builder.fractionDigits;
    }

    @Override
    public ProcessStepParametersType getType() {
        return ProcessStepParametersType.TIPPING;
    }

    public BigDecimal getSuggestedAmount() {
        return suggestedAmount;
    }

    /**
     * @deprecated use {@link #isShowAddTipConfirmationScreen()} instead.
     */
    @Deprecated
    public boolean isShowConfirmationScreen() {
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

    public Integer getIntegerDigits() {
        return integerDigits;
    }

    public Integer getFractionDigits() {
        return fractionDigits;
    }

    public boolean isAskForTotalAmount() {
        return askForTotalAmount;
    }

    /**
     * Entry point, as in new TippingProcessStepParameters.Builder().askForTotalAmount(). Each call
     * returns a fresh builder, so settings are never shared between two steps.
     */
    public static class Builder {

        public AskForTipAmountStepParametersBuilder askForTipAmount() {
            return new AskForTipAmountStepParametersBuilder();
        }

        public AskForTotalAmountStepParametersBuilder askForTotalAmount() {
            return new AskForTotalAmountStepParametersBuilder();
        }
    }
}
