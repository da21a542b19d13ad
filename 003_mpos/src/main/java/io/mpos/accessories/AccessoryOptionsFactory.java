/*
 * Deprecated factory that gives AccessoryOptions for each connection type: Bluetooth, audio jack,
 * serial port, TCP and mock. The fluent AccessoryParameters builders are the suggested route.
 */
package io.mpos.accessories;

@Deprecated
public interface AccessoryOptionsFactory {

    /**
     * Use {@link io.mpos.accessories.parameters.AccessoryParameters} instead.
     */
    @Deprecated
    AccessoryOptions createBluetoothOptions(AccessoryFamily family, String namePrefix, String addressPrefix);

    /**
     * Same parameters as the deprecated Bluetooth overload, but the prefixes come first and the
     * family last. This method itself is not marked deprecated.
     */
    AccessoryOptions createBluetoothOptions(String namePrefix, String addressPrefix, AccessoryFamily family);

    AccessoryOptions createBluetoothOptions(AccessoryFamily family);

    AccessoryOptions createAudioJackOptions(AccessoryFamily family);

    /**
     * Use {@link #createSerialPortOptions(io.mpos.accessories.AccessoryFamily, java.lang.String)} instead.
     */
    @Deprecated
    AccessoryOptions createSewooOptions();

    AccessoryOptions createSerialPortOptions(AccessoryFamily family, String serialport);
    
    AccessoryOptions createTcpOptions(AccessoryFamily family, String remote, int port);

    AccessoryOptions createMockOptions();

}
