/*
 * Holds the settings for a tipping step, made through one of two builders. Builder.askForTipAmount
 * asks for the tip itself, and Builder.askForTotalAmount asks for the whole amount. Each builder's
 * build passes the builder to a package-private constructor. That constructor copies the builder's
 * fields and fixes askForTotalAmount, and the values are then exposed only through getters.
 */
package io.mpos.transactionprovider.processparameters.steps.tipping;

import io.mpos.transactionprovider.processparameters.steps.ProcessStepParameters;
import io.mpos.transactionprovider.processparameters.steps.ProcessStepParametersType;

import java.math.BigDecimal;

public class TippingProcessStepParameters implements ProcessStepParameters {

	private boolean askForTotalAmount;
	private BigDecimal suggestedAmount;
	private boolean showConfirmationScreen;
	private boolean zeroAmountDefaultsToTransactionAmount;
	/**
	 * Null when numberFormat was never called on the builder; otherwise boxed from its int
	 * arguments.
	 */
	private Integer integerDigits;
	private Integer fractionDigits;
	
	/**
	 * Private, so instances come only from the two builder constructors.
	 */
	private TippingProcessStepParameters() {
	}

	TippingProcessStepParameters(AskForTipAmountStepParametersBuilder builder) {
		// The tip builder has no zero-amount option, so zeroAmountDefaultsToTransactionAmount
		// stays false here.
		this.askForTotalAmount = false;
		this.suggestedAmount = builder.suggestedAmount;
		this.showConfirmationScreen = builder.showConfirmationScreen;
		this.integerDigits = builder.integerDigits;
		this.fractionDigits = builder.fractionDigits;
	}

	TippingProcessStepParameters(AskForTotalAmountStepParametersBuilder builder) {
		// The only place askForTotalAmount becomes true, letting readers of isAskForTotalAmount
		// tell the two builder paths apart.
		this.askForTotalAmount = true;

        this.suggestedAmount = builder.suggestedAmount;
        this.showConfirmationScreen = builder.showConfirmationScreen;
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

	public boolean isAskForTotalAmount() {
		return askForTotalAmount;
	}
	
    /**
     * Each call returns a fresh builder whose showConfirmationScreen starts as true.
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
