/*
 * Fluent builder for Bluetooth accessory parameters. It collects the family, name and address
 * prefixes, idle text and locale, and build hands them to AccessoryParameters. That object records
 * the connection type EXTERNAL_ACCESSORY.
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryFamily;

import java.util.Locale;

public class BluetoothBuilder {
    AccessoryFamily accessoryFamily;
    String bluetoothNamePrefix;
    String bluetoothAddressPrefix;
    String[] idleText;
    Locale locale;
    boolean keepAlive;

    /**
     * Created by AccessoryParameters.Builder.bluetooth(), which passes its family as given, null
     * included.
     */
    BluetoothBuilder(AccessoryFamily accessoryFamily) {
        this.accessoryFamily = accessoryFamily;
    }

    private BluetoothBuilder() {

    }

    /**
     * Stored as given. A prefix that is never set reaches
     * AccessoryParameters.getBluetoothAddressPrefix() as null.
     */
    public BluetoothBuilder addressPrefix(String bluetoothAddressPrefix) {
        this.bluetoothAddressPrefix = bluetoothAddressPrefix;
        return this;
    }

    public BluetoothBuilder namePrefix(String bluetoothNamePrefix) {
        this.bluetoothNamePrefix = bluetoothNamePrefix;
        return this;
    }

    public BluetoothBuilder idleText(String[] idleText) {
        this.idleText = idleText;
        return this;
    }

    public BluetoothBuilder locale(Locale locale) {
        this.locale = locale;
        return this;
    }

    /**
     * Throws IllegalArgumentException when the family is null. For example, new
     * AccessoryParameters.Builder(null).bluetooth().build() fails here.
     */
    public AccessoryParameters build() {
        if (accessoryFamily == null) {
            throw new IllegalArgumentException("Accessory Family cannot be null");
        }
        return new AccessoryParameters(this);
    }
}
