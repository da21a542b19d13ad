/*
 * Holds how to reach an accessory: its family, connection type, idle text, locale, keep-alive
 * flag, and the address fields of one transport (Bluetooth prefixes, serial port names, or TCP
 * remote and port). Builder takes the family and hands it to a transport-specific builder. That
 * builder's values then reach one of the constructors here, and each constructor fixes the
 * connection type for its transport. Fields that belong to other transports stay null, or 0 for
 * the TCP port. Instances are serializable and are compared by value through equals and hashCode.
 */
package io.mpos.accessories.parameters;

import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryFamily;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

/**
 * The AccessoryParameters define how to communicate with the accessory.
 */
public class AccessoryParameters implements Serializable {

    /**
     * Callers never pass this in. Each constructor sets it according to which builder it receives.
     */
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
    /**
     * Stays 0 unless the instance is built through TcpBuilder.
     */
    private int mTcpPort;

    private AccessoryParameters() {
        // use builders
    }

    /**
     * Bluetooth parameters get connection type EXTERNAL_ACCESSORY, and they are the only ones that
     * carry the name and address prefixes.
     */
    AccessoryParameters(BluetoothBuilder bluetoothBuilder) {
        mAccessoryFamily = bluetoothBuilder.accessoryFamily;
        mAccessoryConnectionType = AccessoryConnectionType.EXTERNAL_ACCESSORY;
        mIdleText = bluetoothBuilder.idleText;
        mLocale = bluetoothBuilder.locale;
        mKeepAlive = bluetoothBuilder.keepAlive;
        mBluetoothAddressPrefix = bluetoothBuilder.bluetoothAddressPrefix;
        mBluetoothNamePrefix = bluetoothBuilder.bluetoothNamePrefix;
    }

    AccessoryParameters(AudioJackBuilder audioJackBuilder) {
        mAccessoryFamily = audioJackBuilder.accessoryFamily;
        mAccessoryConnectionType = AccessoryConnectionType.AUDIO_JACK;
        mIdleText = audioJackBuilder.idleText;
        mLocale = audioJackBuilder.locale;
        mKeepAlive = audioJackBuilder.keepAlive;
    }

    /**
     * Ignores the family held by the MockBuilder and always uses AccessoryFamily.MOCK with
     * connection type UNKNOWN. So mocked() yields the MOCK family whatever family the Builder was
     * created with.
     */
    AccessoryParameters(MockBuilder mockBuilder) {
        mAccessoryFamily = AccessoryFamily.MOCK;
        mAccessoryConnectionType = AccessoryConnectionType.UNKNOWN;
        mIdleText = mockBuilder.idleText;
        mLocale = mockBuilder.locale;
        mKeepAlive = mockBuilder.keepAlive;
    }

    AccessoryParameters(SerialPortBuilder serialPortBuilder) {
        mAccessoryFamily = serialPortBuilder.accessoryFamily;
        mAccessoryConnectionType = AccessoryConnectionType.SERIAL_PORT;
        mIdleText = serialPortBuilder.idleText;
        mLocale = serialPortBuilder.locale;
        mKeepAlive = serialPortBuilder.keepAlive;
        mSerialPortName = serialPortBuilder.serialPortName;
        mSerialPortSecondaryName = serialPortBuilder.secondaryPortName;
    }

    AccessoryParameters(TcpBuilder tcpBuilder) {
        mAccessoryFamily = tcpBuilder.accessoryFamily;
        mAccessoryConnectionType = AccessoryConnectionType.TCP;
        mIdleText = tcpBuilder.idleText;
        mLocale = tcpBuilder.locale;
        mKeepAlive = tcpBuilder.keepAlive;
        mTcpRemote = tcpBuilder.remote;
        mTcpPort = tcpBuilder.port;
    }

    /**
     * Unlike the other constructors this one is public. IntegratedBuilder.build() calls it only
     * after rejecting a null family with IllegalArgumentException.
     */
    public AccessoryParameters(IntegratedBuilder integratedBuilder) {
        mAccessoryFamily = integratedBuilder.accessoryFamily;
        mAccessoryConnectionType = AccessoryConnectionType.INTEGRATED;
        mIdleText = integratedBuilder.idleText;
        mLocale = integratedBuilder.locale;
        mKeepAlive = integratedBuilder.keepAlive;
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
     * Returns the stored array itself, not a copy.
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

    /**
     * Returns 0 for every connection type other than TCP, since no other constructor assigns it.
     */
    public int getTcpPort() {
        return mTcpPort;
    }

    public boolean isKeepAlive() {
        return mKeepAlive;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass comparison, an instance of a subclass never equals a plain
        // AccessoryParameters, even when all fields are equal.
        if (o == null || getClass() != o.getClass()) return false;

        AccessoryParameters that = (AccessoryParameters) o;

        if (mTcpPort != that.mTcpPort) return false;
        // Enum fields are compared by identity. The idle text is compared element by element
        // through Arrays.equals, which treats two null arrays as equal.
        if (mAccessoryConnectionType != that.mAccessoryConnectionType) return false;
        if (mAccessoryFamily != that.mAccessoryFamily) return false;
        if (!Arrays.equals(mIdleText, that.mIdleText)) return false;
        // Each reference field counts as equal when both sides are null or when equals holds.
        // mKeepAlive is not compared, so instances that differ only in keep-alive are equal, which
        // matches hashCode leaving it out.
        if (mLocale != null ? !mLocale.equals(that.mLocale) : that.mLocale != null) return false;
        if (mBluetoothNamePrefix != null ? !mBluetoothNamePrefix.equals(that.mBluetoothNamePrefix) : that.mBluetoothNamePrefix != null)
            return false;
        if (mBluetoothAddressPrefix != null ? !mBluetoothAddressPrefix.equals(that.mBluetoothAddressPrefix) : that.mBluetoothAddressPrefix != null)
            return false;
        if (mSerialPortName != null ? !mSerialPortName.equals(that.mSerialPortName) : that.mSerialPortName != null)
            return false;
        if (mSerialPortSecondaryName != null ? !mSerialPortSecondaryName.equals(that.mSerialPortSecondaryName) : that.mSerialPortSecondaryName != null)
            return false;
        // The last check returns its negation directly instead of using an if, giving true only
        // when the TCP remotes match.
        return !(mTcpRemote != null ? !mTcpRemote.equals(that.mTcpRemote) : that.mTcpRemote != null);

    }

    @Override
    public int hashCode() {
        // Folds in the same fields that equals compares, in a fixed order, multiplying by 31
        // before each one; a null field adds 0. Example: with every field null and port 3000,
        // result stays 0 through each step and ends at 31 * 0 + 3000 = 3000.
        int result = mAccessoryConnectionType != null ? mAccessoryConnectionType.hashCode() : 0;
        result = 31 * result + (mAccessoryFamily != null ? mAccessoryFamily.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(mIdleText);
        result = 31 * result + (mLocale != null ? mLocale.hashCode() : 0);
        result = 31 * result + (mBluetoothNamePrefix != null ? mBluetoothNamePrefix.hashCode() : 0);
        result = 31 * result + (mBluetoothAddressPrefix != null ? mBluetoothAddressPrefix.hashCode() : 0);
        result = 31 * result + (mSerialPortName != null ? mSerialPortName.hashCode() : 0);
        result = 31 * result + (mSerialPortSecondaryName != null ? mSerialPortSecondaryName.hashCode() : 0);
        result = 31 * result + (mTcpRemote != null ? mTcpRemote.hashCode() : 0);
        // A field added to equals needs a matching line here, or equal instances could hash
        // differently.
        result = 31 * result + mTcpPort;
        return result;
    }

    @Override
    public String toString() {
        // Unlike equals, this text includes mKeepAlive. String fields are wrapped in single
        // quotes, so a null string prints as 'null', and the idle text is printed through
        // Arrays.toString.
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
     * The Builder class to create an AccessoryParameters instance.
     */
    public static class Builder {

        /**
         * This is the only state: the family handed unchanged to whichever transport builder is
         * chosen. This Builder has no build() of its own.
         */
        private AccessoryFamily accessoryFamily;

        /**
         * Instantiate a new Builder.
         *
         * @param accessoryFamily the accessory family that will be used
         */
        public Builder(AccessoryFamily accessoryFamily) {
            this.accessoryFamily = accessoryFamily;
        }

        /**
         * Returns a new BluetoothBuilder that will eventually build AccessoryParameters.
         *
         * @return BluetoothBuilder
         */
        public BluetoothBuilder bluetooth() {
            // Each call returns a new sub-builder, so calling bluetooth() twice gives two
            // independent builders that share only the family.
            return new BluetoothBuilder(accessoryFamily);
        }

        /**
         * Returns a new AudioJackBuilder that will eventually build AccessoryParameters.
         *
         * @return AudioJackBuilder
         */
        public AudioJackBuilder audioJack() {
            return new AudioJackBuilder(accessoryFamily);
        }

        /**
         * Returns a new SerialPortBuilder that will eventually build AccessoryParameters.
         *
         * @param serialPortName e.g. USB
         * @return SerialPortBuilder
         */
        public SerialPortBuilder serialPort(String serialPortName) {
            // The port name is fixed when the sub-builder is created, just as tcp() below passes
            // remote and port at creation.
            return new SerialPortBuilder(accessoryFamily, serialPortName);
        }

        /**
         * Returns a new TcpBuilder that will eventually build AccessoryParameters.
         *
         * @param remote Address of the remote (e.g. 192.168.0.1)
         * @param port   Port of the remote (e.g. 3000)
         * @return TcpBuilder
         */
        public TcpBuilder tcp(String remote, int port) {
            return new TcpBuilder(accessoryFamily, remote, port);
        }

        /**
         * Returns a new IntegratedBuilder that will eventually build AccessoryParameters.
         *
         * @return IntegratedBuilder
         */
        public IntegratedBuilder integrated() {
            return new IntegratedBuilder(accessoryFamily);
        }

        /**
         * Return a new MockBuilder to create mocked parameters.
         *
         * @return MockBuilder
         */
        public MockBuilder mocked() {
            return new MockBuilder(accessoryFamily);
        }

    }

}
