package io.mpos.accessories;

import io.mpos.shared.accessories.AccessoryOptionsFilters;

import java.util.Locale;

/**
 * Options for a connection made by AccessoryOptionsFactory. AccessoryParameters carries the same
 * family, connection type, idle text and locale through its builders.
 */
public interface AccessoryOptions {

    AccessoryFamily getFamily();

    AccessoryConnectionType getConnectionType();

    /**
     * The Idle Screen Text that will be shown in idle state on the accessory device
     * if the accessory is the main device for displaying card transactions and secure inputs, etc.
     *
     * @return The idle screen text.
     */
    String[] getIdleScreenText();

    /**
     * Used to override the IDLE screen text. Useful, for example, to add cashier IDs or similar
     * onto the IDLE screen.
     *
     * @param idleScreenText Text Lines to show
     *
     */
    void setIdleScreenText(String[] idleScreenText);

    AccessoryOptionsFilters getFilters();
    void setFilters(AccessoryOptionsFilters filters);

    Locale getLocale();
    void setLocale(Locale locale);

}
