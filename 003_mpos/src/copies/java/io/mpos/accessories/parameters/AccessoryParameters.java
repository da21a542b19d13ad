package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryFamily;

import java.io.Serializable;
import java.util.Locale;

/**
 * Has no setters and is made only through the builders below. Each constructor fills only the
 * fields for its connection type; the rest stay null, or 0 for the port.
 */
public class AccessoryParameters implements Serializable {

    private AccessoryConnectionType mAccessoryConnectionType;
    private AccessoryFamily mAccessoryFamily;
    private String[] mIdleText;
    private Locale mLocale;
    private String mBluetoothNamePrefix;
    private String mBluetoothAddressPrefix;
    private String mSerialPortName;
    private String mTcpRemote;
    private int mTcpPort;

    /**
     * Bluetooth maps to EXTERNAL_ACCESSORY. The serial and TCP fields stay null and the port stays
     * 0.
     */
    AccessoryParameters(BluetoothBuilder builder) {
        mAccessoryFamily = builder.accessoryFamily;
        mAccessoryConnectionType = AccessoryConnectionType.EXTERNAL_ACCESSORY;
        mBluetoothAddressPrefix = builder.bluetoothAddressPrefix;
        mBluetoothNamePrefix = builder.bluetoothNamePrefix;
        mIdleText = builder.idleText;
        mLocale = builder.locale;
    }

    AccessoryParameters(AudioJackBuilder builder) {
        mAccessoryFamily = builder.accessoryFamily;
        mAccessoryConnectionType = AccessoryConnectionType.AUDIO_JACK;
        mIdleText = builder.idleText;
        mLocale = builder.locale;
    }

    /**
     * The family is forced to MOCK whatever the builder holds, and the connection type is UNKNOWN.
     */
    AccessoryParameters(MockBuilder builder) {
        mAccessoryFamily = AccessoryFamily.MOCK;
        mAccessoryConnectionType = AccessoryConnectionType.UNKNOWN;
        mIdleText = builder.idleText;
        mLocale = builder.locale;
    }

    AccessoryParameters(SerialPortBuilder builder) {
        mAccessoryFamily = builder.accessoryFamily;
        mAccessoryConnectionType = AccessoryConnectionType.SERIAL_PORT;
        mSerialPortName = builder.serialPortName;
        mIdleText = builder.idleText;
        mLocale = builder.locale;
    }

    AccessoryParameters(TcpBuilder builder) {
        mAccessoryFamily = builder.accessoryFamily;
        mAccessoryConnectionType = AccessoryConnectionType.TCP;
        mTcpRemote = builder.remote;
        // The port is not range-checked. A value outside 0-65535 passes through as given.
        mTcpPort = builder.port;
        mIdleText = builder.idleText;
        mLocale = builder.locale;
    }

    private AccessoryParameters() {
    }

    public AccessoryConnectionType getAccessoryConnectionType() {
        return mAccessoryConnectionType;
    }

    public String getBluetoothNamePrefix() {
        return mBluetoothNamePrefix;
    }

    public String getBluetoothAddressPrefix() {
        return mBluetoothAddressPrefix;
    }

    public AccessoryFamily getAccessoryFamily() {
        return mAccessoryFamily;
    }

    /**
     * Returns the array the caller gave the builder, not a copy. Later changes to that array show
     * up here.
     */
    public String[] getIdleText() {
        return mIdleText;
    }

    public Locale getLocale() {
        return mLocale;
    }

    public String getSerialPortName() {
        return mSerialPortName;
    }

    public String getTcpRemote() {
        return mTcpRemote;
    }

    public int getTcpPort() {
        return mTcpPort;
    }

    /**
     * Pick the family first, then the connection kind. A null family is only rejected when build()
     * runs.
     */
    public static class Builder {
        private AccessoryFamily accessoryFamily;

        public Builder(AccessoryFamily accessoryFamily) {
            this.accessoryFamily = accessoryFamily;
        }

        /**
         * Called to get the Builder for external Bluetooth devices.
         * @return A Bluetooth Builder
         */
        public BluetoothBuilder bluetooth() {
            return new BluetoothBuilder(accessoryFamily);
        }

        /**
         * Called to get the Builder for audio jack devices
         * @return A Audio Jack Builder
         */
        public AudioJackBuilder audioJack() {
            return new AudioJackBuilder(accessoryFamily);
        }

        /**
         * Called to get the Builder for Serial Port connections
         * @param serialPort name of the serial port
         * @return A Serial Port Builder
         */
        public SerialPortBuilder serialPort(String serialPort) {
            // The port name is not checked here or in build().
            return new SerialPortBuilder(accessoryFamily, serialPort);
        }

        /**
         * Called to get the Builder for external devices connected over TCP
         * @param remote remote host
         * @param port remote port
         * @return A TCP Builder
         */
        public TcpBuilder tcp(String remote, int port) {
            // Remote and port are passed on without any check.
            return new TcpBuilder(accessoryFamily, remote, port);
        }

        /**
         * Called to get the Builder for a Mocked Accessory Connection
         * @return A Mocked Builder
         */
        public MockBuilder mocked() {
            // The family given to this Builder is ignored, because MockBuilder always uses MOCK.
            return new MockBuilder(accessoryFamily);
        }

    }
}
