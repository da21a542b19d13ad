/*
 * Carries the settings for connecting to an accessory. They are filled in once by a
 * transport-specific builder and then only read through getters, since no setters exist. A caller
 * starts with Builder, which fixes the family and hands it to a Bluetooth, audio-jack,
 * serial-port, TCP or mocked builder. That builder's build() passes itself to the matching
 * package-private constructor here, as MockBuilder does. Each constructor copies the shared fields
 * plus its own transport fields and picks the connection type itself, so fields of other
 * transports stay null, zero or false.
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryFamily;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

/**
 * Describes the parameters for the connection with an accessory. These are used for connecting over
 * various different connection types and describe the parameters used for the connections specifically.
 */
public class AccessoryParameters implements Serializable {

    /**
     * Never read from a builder: each constructor assigns a fixed value for its builder type, e.g.
     * a TcpBuilder always yields TCP.
     */
    private AccessoryConnectionType mAccessoryConnectionType;
    private AccessoryFamily mAccessoryFamily;
    private String[] mIdleText;
    private Locale mLocale;
    private boolean mKeepAlive;

    /**
     * Set only by the Bluetooth constructor; null for every other transport.
     */
    private String mBluetoothNamePrefix;
    private String mBluetoothAddressPrefix;

    /**
     * Set only by the serial-port constructor, from the builder's serialPortName and
     * secondaryPortName.
     */
    private String mSerialPortName;
    private String mSerialPortSecondaryName;

    /**
     * Set only by the TCP constructor; other transports leave mTcpRemote null and mTcpPort 0.
     */
    private String mTcpRemote;
    private int mTcpPort;

    private AccessoryParameters() {
    }

    AccessoryParameters(BluetoothBuilder builder) {
        mAccessoryFamily = builder.accessoryFamily;
        // Bluetooth builders map to EXTERNAL_ACCESSORY, not a Bluetooth-specific type.
        mAccessoryConnectionType = AccessoryConnectionType.EXTERNAL_ACCESSORY;
        mIdleText = builder.idleText;
        mLocale = builder.locale;
        mKeepAlive = builder.keepAlive;
        mBluetoothAddressPrefix = builder.bluetoothAddressPrefix;
        mBluetoothNamePrefix = builder.bluetoothNamePrefix;
    }

    AccessoryParameters(AudioJackBuilder builder) {
        mAccessoryFamily = builder.accessoryFamily;
        mAccessoryConnectionType = AccessoryConnectionType.AUDIO_JACK;
        mIdleText = builder.idleText;
        mLocale = builder.locale;
        mKeepAlive = builder.keepAlive;
    }

    AccessoryParameters(MockBuilder builder) {
        // Family and type are fixed here regardless of the builder's fields, so mocked parameters
        // always report MOCK with UNKNOWN connection type.
        mAccessoryFamily = AccessoryFamily.MOCK;
        mAccessoryConnectionType = AccessoryConnectionType.UNKNOWN;
        mIdleText = builder.idleText;
        mLocale = builder.locale;
        mKeepAlive = builder.keepAlive;
    }

    AccessoryParameters(SerialPortBuilder builder) {
        mAccessoryFamily = builder.accessoryFamily;
        mAccessoryConnectionType = AccessoryConnectionType.SERIAL_PORT;
        mIdleText = builder.idleText;
        mLocale = builder.locale;
        mKeepAlive = builder.keepAlive;
        mSerialPortName = builder.serialPortName;
        mSerialPortSecondaryName = builder.secondaryPortName;
    }

    AccessoryParameters(TcpBuilder builder) {
        mAccessoryFamily = builder.accessoryFamily;
        mAccessoryConnectionType = AccessoryConnectionType.TCP;
        mIdleText = builder.idleText;
        mLocale = builder.locale;
        mKeepAlive = builder.keepAlive;
        mTcpRemote = builder.remote;
        mTcpPort = builder.port;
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
     * Returns the stored array itself, which is the same reference the builder held.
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
     * Compares every field except mKeepAlive, so parameters differing only in keep-alive are
     * equal; hashCode omits it too, keeping the two consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccessoryParameters that = (AccessoryParameters) o;

        if (mTcpPort != that.mTcpPort)
            return false;
        if (mAccessoryConnectionType != that.mAccessoryConnectionType)
            return false;
        if (mAccessoryFamily != that.mAccessoryFamily)
            return false;
        // Element-wise comparison; two null arrays match, but a null and an empty array do not.
        if (!Arrays.equals(mIdleText, that.mIdleText))
            return false;
        // Null-safe check repeated for each object field below: two nulls match, a single null
        // does not.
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
        // The double negation yields true only when the remotes match under the same null rule.
        return !(mTcpRemote != null ? !mTcpRemote.equals(that.mTcpRemote) : that.mTcpRemote != null);

    }

    @Override
    public int hashCode() {
        // Folds the same fields equals uses with multiplier 31, counting null as 0.
        int result = mAccessoryConnectionType != null ? mAccessoryConnectionType.hashCode() : 0;
        result = 31 * result + (mAccessoryFamily != null ? mAccessoryFamily.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(mIdleText);
        result = 31 * result + (mLocale != null ? mLocale.hashCode() : 0);
        result = 31 * result + (mBluetoothNamePrefix != null ? mBluetoothNamePrefix.hashCode() : 0);
        result = 31 * result + (mBluetoothAddressPrefix != null ? mBluetoothAddressPrefix.hashCode() : 0);
        result = 31 * result + (mSerialPortName != null ? mSerialPortName.hashCode() : 0);
        result = 31 * result + (mSerialPortSecondaryName != null ? mSerialPortSecondaryName.hashCode() : 0);
        result = 31 * result + (mTcpRemote != null ? mTcpRemote.hashCode() : 0);
        // Port is added last, so two otherwise identical TCP parameters with ports 8080 and 8081
        // hash exactly one apart, even after int overflow.
        result = 31 * result + mTcpPort;
        return result;
    }

    @Override
    public String toString() {
        // Unlike equals, the text includes mKeepAlive; idle text is expanded element by element.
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

    /**
     * Builder. Used for building an {@link AccessoryParameters} object.
     */
    public static class Builder {
        /**
         * Passed unchanged to whichever transport builder is created; mocked() passes it as well,
         * though MockBuilder stores MOCK instead.
         */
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

        /**
         * Serial and TCP builders take their endpoint up front, while Bluetooth and audio-jack
         * builders need only the family.
         */
        public SerialPortBuilder serialPort(String serialPortName) {
            return new SerialPortBuilder(accessoryFamily, serialPortName);
        }

        public TcpBuilder tcp(String remote, int port) {
            return new TcpBuilder(accessoryFamily, remote, port);
        }

        public MockBuilder mocked() {
            return new MockBuilder(accessoryFamily);
        }
    }
}
