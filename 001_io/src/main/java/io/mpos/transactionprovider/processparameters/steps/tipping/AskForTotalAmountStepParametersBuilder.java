package io.mpos.transactionprovider.processparameters.steps.tipping;

import java.math.BigDecimal;

/**
 * Builds tipping parameters that ask for the total amount. build() always yields askForTotalAmount
 * true and carries zeroAmountDefaultsToTransactionAmount.
 */
public class AskForTotalAmountStepParametersBuilder {

	BigDecimal suggestedAmount;
	boolean showConfirmationScreen = true;
	/**
	 * Null until numberFormat sets both, for example numberFormat(4, 2) stores 4 and 2.
	 */
	Integer integerDigits;
	Integer fractionDigits;
	/**
	 * Defaults to false until the setter is called.
	 */
	boolean zeroAmountDefaultsToTransactionAmount;

    /**
     * Sets the (optional) "suggested amount".
     * @param suggestedAmount optional suggested amount
     */
	public AskForTotalAmountStepParametersBuilder suggestedAmount(BigDecimal suggestedAmount) {
		this.suggestedAmount = suggestedAmount;
		return this;
	}

    /**
     * Sets whether a confirmation screen is shown after amount entry. Defaults to true.
     */
	public AskForTotalAmountStepParametersBuilder showConfirmationScreen(boolean showConfirmationScreen) {
		this.showConfirmationScreen = showConfirmationScreen;
		return this;
	}

	/**
	 * Sets whether a zero amount defaults to the transaction amount. Defaults to false.
	 */
	public AskForTotalAmountStepParametersBuilder zeroAmountDefaultsToTransactionAmount(boolean zeroAmountDefaultsToTransactionAmount) {
		this.zeroAmountDefaultsToTransactionAmount = zeroAmountDefaultsToTransactionAmount;
		return this;
	}

	/**
	 * Sets the shown integer and fraction digits.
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
