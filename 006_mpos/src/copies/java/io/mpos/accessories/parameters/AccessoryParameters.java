/*
 * Describes how to reach a payment accessory: its family, connection type, idle text, locale,
 * keep-alive flag and the transport-specific address fields. A caller starts with Builder(family),
 * picks a transport method, and that transport builder is passed to the matching package-private
 * constructor. Each constructor fixes the connection type and copies only the fields its transport
 * uses, leaving the rest null or zero. equals, hashCode and toString cover the stored fields so
 * instances can be compared and logged.
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryFamily;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

public class AccessoryParameters implements Serializable {
    private AccessoryConnectionType mAccessoryConnectionType;
    private AccessoryFamily mAccessoryFamily;
    private String[] mIdleText;
    private Locale mLocale;
    private boolean mKeepAlive;

    private String mBluetoothNamePrefix;
    private String mBluetoothAddressPrefix;
    private String mSerialPortName;
    private String mSerialPortSecondaryName;
    private String mTcpRemote;
    private int mTcpPort;

    /**
     * No-argument constructor; the transport constructors below are the ones that fill the fields.
     */
    private AccessoryParameters() {}

    /**
     * Bluetooth builders map to the EXTERNAL_ACCESSORY connection type and are the only path that
     * sets the Bluetooth name and address prefixes.
     */
    AccessoryParameters(BluetoothBuilder builder) {
        mAccessoryFamily = builder.accessoryFamily;
        mAccessoryConnectionType = AccessoryConnectionType.EXTERNAL_ACCESSORY;
        mIdleText = builder.idleText;
        mLocale = builder.locale;
        mKeepAlive = builder.keepAlive;
        mBluetoothAddressPrefix = builder.bluetoothAddressPrefix;
        mBluetoothNamePrefix = builder.bluetoothNamePrefix;
    }

    /**
     * The audio jack path carries no address fields, so every prefix, port name and TCP value
     * stays null or zero.
     */
    AccessoryParameters(AudioJackBuilder builder) {
        mAccessoryFamily = builder.accessoryFamily;
        mAccessoryConnectionType = AccessoryConnectionType.AUDIO_JACK;
        mIdleText = builder.idleText;
        mLocale = builder.locale;
        mKeepAlive = builder.keepAlive;
    }

    /**
     * The family is forced to MOCK and the connection type to UNKNOWN whatever the builder holds,
     * so the family given to Builder is ignored on this path.
     */
    AccessoryParameters(MockBuilder builder) {
        mAccessoryFamily = AccessoryFamily.MOCK;
        mAccessoryConnectionType = AccessoryConnectionType.UNKNOWN;
        mIdleText = builder.idleText;
        mLocale = builder.locale;
        mKeepAlive = builder.keepAlive;
    }

    /**
     * Only this path sets the serial port names; the secondary name comes from the builder and may
     * be null.
     */
    AccessoryParameters(SerialPortBuilder builder) {
        mAccessoryFamily = builder.accessoryFamily;
        mAccessoryConnectionType = AccessoryConnectionType.SERIAL_PORT;
        mIdleText = builder.idleText;
        mLocale = builder.locale;
        mKeepAlive = builder.keepAlive;
        mSerialPortName = builder.serialPortName;
        mSerialPortSecondaryName = builder.secondaryPortName;
    }

    /**
     * Only this path sets the TCP host and port; every other path leaves mTcpPort at 0.
     */
    AccessoryParameters(TcpBuilder builder) {
        mAccessoryFamily = builder.accessoryFamily;
        mAccessoryConnectionType = AccessoryConnectionType.TCP;
        mIdleText = builder.idleText;
        mLocale = builder.locale;
        mKeepAlive = builder.keepAlive;
        mTcpRemote = builder.remote;
        mTcpPort = builder.port;
    }

    /**
     * keepAlive is not copied here, so integrated parameters always report isKeepAlive() as false.
     */
    public AccessoryParameters(IntegratedBuilder builder) {
        mAccessoryFamily = builder.accessoryFamily;
        mAccessoryConnectionType = AccessoryConnectionType.INTEGRATED;
        mIdleText = builder.idleText;
        mLocale = builder.locale;
    }

    /**
     * Entry point that holds the accessory family and hands it to whichever transport-specific
     * builder the caller selects; each method returns a fresh builder, so this one can be reused.
     */
    public static class Builder {
        private AccessoryFamily accessoryFamily;

        public Builder(AccessoryFamily accessoryFamily) {
            this.accessoryFamily = accessoryFamily;
        }

        public BluetoothBuilder bluetooth() {
            return new BluetoothBuilder(accessoryFamily);
        }

        public AudioJackBuilder audioJack() {
            return new AudioJackBuilder(accessoryFamily);
        }

        public SerialPortBuilder serialPort(String serialPortName) {
            return new SerialPortBuilder(accessoryFamily, serialPortName);
        }

        public TcpBuilder tcp(String remote, int port) {
            return new TcpBuilder(accessoryFamily, remote, port);
        }

        public IntegratedBuilder integrated() {
            return new IntegratedBuilder(accessoryFamily);
        }
        
        /**
         * The family passed here is later overridden by the mock constructor.
         */
        public MockBuilder mocked(){return new MockBuilder(accessoryFamily);}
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

    public String[] getIdleText() {
        return mIdleText;
    }

    public Locale getLocale() {
        return mLocale;
    }

    public String getSerialPortName() {
        return mSerialPortName;
    }

    public String getSerialPortSecondaryName() {
        return mSerialPortSecondaryName;
    }

    public String getTcpRemote() {
        return mTcpRemote;
    }

    public int getTcpPort() {
        return mTcpPort;
    }

    public boolean isKeepAlive() {
        return mKeepAlive;
    }

    /**
     * Requires the exact same runtime class and compares every field except mKeepAlive, so two
     * instances differing only in keep-alive are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccessoryParameters that = (AccessoryParameters) o;

        if (mTcpPort != that.mTcpPort) return false;
        if (mAccessoryConnectionType != that.mAccessoryConnectionType) return false;
        if (mAccessoryFamily != that.mAccessoryFamily) return false;
        // Arrays.equals compares the idle text lines element by element and treats two null arrays
        // as equal.
        if (!Arrays.equals(mIdleText, that.mIdleText)) return false;
        if (mLocale != null ? !mLocale.equals(that.mLocale) : that.mLocale != null)
            return false;
        if (mBluetoothNamePrefix != null ? !mBluetoothNamePrefix.equals(that.mBluetoothNamePrefix) : that.mBluetoothNamePrefix != null)
            return false;
        if (mBluetoothAddressPrefix != null ? !mBluetoothAddressPrefix.equals(that.mBluetoothAddressPrefix) : that.mBluetoothAddressPrefix != null)
            return false;
        if (mSerialPortName != null ? !mSerialPortName.equals(that.mSerialPortName) : that.mSerialPortName != null)
            return false;
        if (mSerialPortSecondaryName != null ? !mSerialPortSecondaryName.equals(that.mSerialPortSecondaryName) : that.mSerialPortSecondaryName != null)
            return false;
        return mTcpRemote != null ? mTcpRemote.equals(that.mTcpRemote) : that.mTcpRemote == null;

    }

    @Override
    public int hashCode() {
        // Standard 31-multiplier hash over the same fields equals uses, with nulls contributing 0;
        // for example, if every reference field were null and mTcpPort were 8080, each step would
        // stay 0 until the last, giving 8080.
        int result = mAccessoryConnectionType != null ? mAccessoryConnectionType.hashCode() : 0;
        result = 31 * result + (mAccessoryFamily != null ? mAccessoryFamily.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(mIdleText);
        result = 31 * result + (mLocale != null ? mLocale.hashCode() : 0);
        result = 31 * result + (mBluetoothNamePrefix != null ? mBluetoothNamePrefix.hashCode() : 0);
        result = 31 * result + (mBluetoothAddressPrefix != null ? mBluetoothAddressPrefix.hashCode() : 0);
        result = 31 * result + (mSerialPortName != null ? mSerialPortName.hashCode() : 0);
        result = 31 * result + (mSerialPortSecondaryName != null ? mSerialPortSecondaryName.hashCode() : 0);
        result = 31 * result + (mTcpRemote != null ? mTcpRemote.hashCode() : 0);
        result = 31 * result + mTcpPort;
        return result;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes so null and empty values remain
        // distinguishable in the output.
        return "AccessoryParameters{" +
                "mAccessoryConnectionType=" + mAccessoryConnectionType +
                ", mAccessoryFamily=" + mAccessoryFamily +
                ", mIdleText=" + Arrays.toString(mIdleText) +
                ", mLocale=" + mLocale +
                ", mKeepAlive=" + mKeepAlive +
                ", mBluetoothNamePrefix='" + mBluetoothNamePrefix + '\'' +
                ", mBluetoothAddressPrefix='" + mBluetoothAddressPrefix + '\'' +
                ", mSerialPortName='" + mSerialPortName + '\'' +
                ", mSerialPortSecondaryName='" + mSerialPortSecondaryName + '\'' +
                ", mTcpRemote='" + mTcpRemote + '\'' +
                ", mTcpPort=" + mTcpPort +
                '}';
    }
}
