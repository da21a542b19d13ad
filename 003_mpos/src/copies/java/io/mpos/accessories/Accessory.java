package io.mpos.accessories;

import io.mpos.accessories.components.AccessoryComponent;
import io.mpos.accessories.components.AccessoryComponentType;

import java.util.Locale;

/**
 * The family decides what an accessory can do. Check AccessoryFamily.supportsTransactions and
 * supportsComponent before using it for payments, printing or tipping.
 */
public interface Accessory {

    AccessoryCategory getCategory();
    AccessoryDetails getAccessoryDetails();
    AccessoryType getType();
    AccessoryFamily getFamily();

    /**
     * The Idle Screen Text that will be shown in idle state on the accessory device
     * if the accessory is the main device for displaying card transactions and secure inputs, etc.
     *
     * @return The idle screen text.
     */
    String[] getIdleScreenText();

    Locale getLocale();
    void setLocale(Locale locale);

    /**
     * AccessoryFamily.supportsComponent reports only PRINTER and TIPPING as supported, and only
     * for some families.
     */
    AccessoryComponent getAccessoryComponent(AccessoryComponentType componentType);

    AccessoryConnectionType getConnectionType();

    /**
     * Returns the current Accessory Connection State.
     * If the connection is not in CONNECTED state, then the Accessory is not usable for
     * transactions or others.
     * If the connection is in CONNECTING state then the Accessory is not ready yet.
     *
     * @return The current connection state
     */
    AccessoryConnectionState getConnectionState();

    AccessoryBatteryState getBatteryState();
    int getBatteryLevel();

}
