package io.mpos.accessories;

import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.AccessoryComponentType;
import io.mpos.accessories.parameters.AccessoryParameters;

import java.util.Locale;

/**
 * A connected accessory. Its family decides whether it can run transactions and which optional
 * components it supports.
 */
public interface Accessory {

	/**
	 * Get details of the connected accessory like id and name.
	 */
	public AccessoryDetails getAccessoryDetails();
	
	public AccessoryType getType();
	
	/**
	 * See AccessoryFamily.supportsTransactions and supportsComponent for what each family allows.
	 */
	public AccessoryFamily getFamily();

	/**
	 * Get all texts that are displayed on the idle screen when no other text currently shows.<br>
	 * The texts are sent to the accessory by calling {@link #setIdleScreenText(String[])}.
	 * @return An array containing the respective lines.
	 */
	String[] getIdleScreenText();
	
	/**
	 * Set all texts that are displayed on the idle screen when no other text currently shows.
	 * @param idleScreenText The array containing the lines that should be sent.
	 */
	void setIdleScreenText(String[] idleScreenText);
	
	/**
	 * Get the current locale that is set on the accessory.
	 * @return Locale that the accessory uses.
	 */
	Locale getLocale();

	/**
	 * Set the locale for the accessory.
	 * @param locale The locale to be set on the accessory
	 */
	void setLocale(Locale locale);
	
	/**
	 * Returns the component of the given kind, such as printing or tipping, depending on family
	 * support.
	 */
	AccessoryComponent getAccessoryComponent(AccessoryComponentType type);
	
	/**
	 * Get the state of the connection to the accessory.
	 * @return the current connection state.
	 */
	AccessoryConnectionState getConnectionState();
	
	/**
	 * @return the connection type used by this accessory
	 */
	AccessoryConnectionType getConnectionType();

	/**
	 * Returns information about the current state of the battery.
	 * 
	 * @return state of the battery as an AccessoryBatteryState.
	 */
	AccessoryBatteryState getBatteryState();
	
	/**
	 * Returns the current charge level of the battery.
	 * 
	 * @return remaining charge of the battery.
	 */
	int getBatteryLevel();
	
	/**
	 * Parameters describing this accessory.
	 */
	public AccessoryParameters getAccessoryParameters();
}
