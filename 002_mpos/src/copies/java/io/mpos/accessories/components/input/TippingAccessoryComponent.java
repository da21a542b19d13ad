package io.mpos.accessories.components.input;

import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.input.parameters.AskForTipParameters;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;

/**
 * Tipping on the accessory. AccessoryFamily.supportsComponent allows it only for MIURA_MPI and
 * MOCK. The deprecated methods report the result through listeners added beforehand, while the
 * newer askForTip takes its listener with each call.
 */
public interface TippingAccessoryComponent extends AccessoryComponent{
	
	/**
	 * Asks for a tip on the accessory.
	 * @param transactionAmount the amount of the transaction for which the tip is asked for.
	 * @param currency the currency of the amount
	 * @param defaultTipAmount the suggested tip that will be displayed on the screen
	 * 
	 * @deprecated use {@link #askForTip(AskForTipParameters, AskForTipListener2)} instead.
	 */
	@Deprecated
	public void askForTip(BigDecimal transactionAmount, Currency currency, BigDecimal defaultTipAmount);
	
	/**
	 * This adds a listener that will be notified once a tip has been asked for. 
	 * @param listener the listener to add
	 * @see AskForTipListener
	 * 
	 * @deprecated use {@link #askForTip(AskForTipParameters, AskForTipListener2)} instead.
	 */
	@Deprecated
	public void addListener(AskForTipListener listener);
	
	/**
	 * Removes the listener from receiving tipping updates.
	 * @param listener the listener to remove
	 * @see AskForTipListener
	 * 
	 * @deprecated use {@link #askForTip(AskForTipParameters, AskForTipListener2)} instead.
	 */
	@Deprecated
	public void removeListener(AskForTipListener listener);

	/**
	 * Asks for a tip on the accessory.
	 *
	 * @param parameters the parameters for the transaction
	 * @param listener callback to be called when operation completes
	 *
	 * @see AskForTipParameters
	 * @see AskForTipListener2
	 */
	public void askForTip(AskForTipParameters parameters, AskForTipListener2 listener);

}
