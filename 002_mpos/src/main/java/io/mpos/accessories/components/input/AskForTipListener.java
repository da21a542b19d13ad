package io.mpos.accessories.components.input;

import io.mpos.errors.MposError;

import java.math.BigDecimal;

/**
 * Callback for the deprecated askForTip flow, which is registered through addListener.
 */
@Deprecated
public interface AskForTipListener {

	/**
	 * This method is called upon completion of asking the tip. 
	 * @param userEnteredTip true if the user entered a tip, false when no tip has been entered.
	 * @param tipAmount the tip amount as a BigDecimal.
	 */
	@Deprecated
	void success(boolean userEnteredTip, BigDecimal tipAmount);
	
	/**
	 * Called when asking for the tip fails.
	 */
	@Deprecated
	void failure(MposError mposError);
	
}
