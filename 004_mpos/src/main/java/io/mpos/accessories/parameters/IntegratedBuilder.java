package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryFamily;

import java.util.Locale;

/**
 * Builds parameters with connection type INTEGRATED; no Bluetooth, serial or TCP settings are
 * carried.
 */
public class IntegratedBuilder {
    AccessoryFamily accessoryFamily;
    /**
     * Idle text and locale stay null, and keepAlive false, unless set.
     */
    String[] idleText;
    Locale locale;
    boolean keepAlive;

    public IntegratedBuilder(AccessoryFamily accessoryFamily) {
        this.accessoryFamily = accessoryFamily;
    }

    /**
     * Instead of the default idle text, you can provide your own idle text.
     *
     * @param idleText idle text to display
     * @return Builder
     */
    public IntegratedBuilder idleText(String[] idleText) {
        this.idleText = idleText;

        return this;
    }

    /**
     * The locale will output texts on e.g. the display of the accessory in the given language.
     *
     * @param locale Locale to use
     * @return Builder
     */
    public IntegratedBuilder locale(Locale locale) {
        this.locale = locale;
        return this;
    }

    /**
     * Whether the connection to the accessory is kept alive.
     *
     * @param ping <code>true</code>, if keep alive is activated, <code>false</code> if not.
     * @return Builder
     */
    public IntegratedBuilder keepAlive(boolean ping) {
        this.keepAlive = ping;
        return this;
    }

    public AccessoryParameters build() {
        // A null family is only rejected here at build time; the constructor accepts it.
        if (this.accessoryFamily == null) {
            throw new IllegalArgumentException("Accessory Family cannot be null");
        }
        return new AccessoryParameters(this);
    }
}
