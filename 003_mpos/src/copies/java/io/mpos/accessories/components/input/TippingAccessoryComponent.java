/*
 * Tipping component contract: askForTip asks for a tip for the given amount, and the result of the
 * tipping protocol reaches the registered AskForTipListener instances.
 */
package io.mpos.accessories.components.input;

import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.transactions.Currency;

import java.math.BigDecimal;

public interface TippingAccessoryComponent extends AccessoryComponent {

	public void askForTip(BigDecimal amount, Currency currency, BigDecimal tipBase);
	
	public void addListener(AskForTipListener listener);
	public void removeListener(AskForTipListener listener);
	
}
