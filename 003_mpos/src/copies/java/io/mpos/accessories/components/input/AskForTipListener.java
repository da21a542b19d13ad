package io.mpos.accessories.components.input;

import io.mpos.errors.MposError;

import java.math.BigDecimal;

/**
 * The {@link AskForTipListener} is a callback interface for receiving the result of the tipping protocol.
 */
public interface AskForTipListener {
	/**
	 * Indicates successful tipping or aborting of tipping.	 
	 * 
	 * @param tipped true if tipping was successful and false otherwise
	 * @param tipAmount amount of tip entered
	 */
	public void success(boolean tipped, BigDecimal tipAmount);
	
	/**
	 * Indicates tipping failure.
	 * 
	 * @param error The reason for the failure.
	 */
	public void failure(MposError error);
}
