package io.mpos.transactionprovider.processparameters.steps.tipping;

import java.math.BigDecimal;

/**
 * Builds tipping parameters that ask for the tip alone; build() always yields askForTotalAmount
 * false.
 */
public class AskForTipAmountStepParametersBuilder {

	BigDecimal suggestedAmount;
	boolean showConfirmationScreen = true;
	/**
	 * Boxed so both stay null until numberFormat is called. numberFormat always sets them
	 * together.
	 */
	Integer integerDigits;
	Integer fractionDigits;

    /**
     * Sets the (optional) "suggested amount".
     * @param suggestedAmount optional suggested amount
     */
	public AskForTipAmountStepParametersBuilder suggestedAmount(BigDecimal suggestedAmount) {
		this.suggestedAmount = suggestedAmount;
		return this;
	}

    /**
     * Sets whether a confirmation screen is shown after amount entry. Defaults to true.
     */
	public AskForTipAmountStepParametersBuilder showConfirmationScreen(boolean showConfirmationScreen) {
		this.showConfirmationScreen = showConfirmationScreen;
		return this;
	}

	/**
	 * Sets the shown integer and fraction digits.
	 */
	public AskForTipAmountStepParametersBuilder numberFormat(int integerDigits, int fractionDigits) {
		this.integerDigits = integerDigits;
		this.fractionDigits = fractionDigits;
		return this;
	}

	public TippingProcessStepParameters build() {
		return new TippingProcessStepParameters(this);
	}
}
