/*
 * Fluent builder for serial-port accessory parameters.
 * AccessoryParameters.Builder.serialPort(name) supplies the family and port name, and the optional
 * setters add idle text, locale, keep-alive and a secondary port. build creates
 * AccessoryParameters with the connection type SERIAL_PORT.
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryFamily;

import java.util.Locale;

public class SerialPortBuilder {
    AccessoryFamily accessoryFamily;
    String serialPortName;
    String[] idleText;
    Locale locale;
    boolean keepAlive;
    String secondaryPortName;

    /**
     * The port name is required up front and stored as given. There is no setter to change it
     * later.
     */
    SerialPortBuilder(AccessoryFamily accessoryFamily, String serialPortName) {
        this.accessoryFamily = accessoryFamily;
        this.serialPortName = serialPortName;
    }

    private SerialPortBuilder() {

    }

    public SerialPortBuilder idleText(String[] idleText) {
        this.idleText = idleText;
        return this;
    }

    public SerialPortBuilder locale(Locale locale) {
        this.locale = locale;
        return this;
    }

    /**
     * Stores the flag on the builder. It defaults to false when not called.
     */
    public SerialPortBuilder keepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
        return this;
    }

    /**
     * Stores the secondary port name on the builder. It stays null unless this is called.
     */
    public SerialPortBuilder secondaryPort(String secondaryPortName) {
        this.secondaryPortName = secondaryPortName;
        return this;
    }

    /**
     * Only the family is checked. A null port name passes through to getSerialPortName().
     */
    public AccessoryParameters build() {
        if (accessoryFamily == null) {
            throw new IllegalArgumentException("Accessory Family cannot be null");
        }
        return new AccessoryParameters(this);
    }
}
