package io.mpos.platform;

import com.couchbase.lite.Context;

import java.text.DateFormat;
import java.util.Locale;

/**
 * This interface holds details about the mobile device the merchant's application is running on.
 */
public interface DeviceInformation {

    /**
     * Enum of supported platforms
     */
    enum OperatingSystem {
        /**
         * The strings are the display names used by toString and equalsName. For example, OSX
         * matches "Mac OS X", not "OSX".
         */
        ANDROID("Android"),
        WINDOWS("Windows"),
        LINUX("Linux"),
        OSX("Mac OS X"),
        GENERIC("Generic");

        private final String mOsName;

        private OperatingSystem(String osName) {
            this.mOsName = osName;
        }

        /**
         * This is an exact, case-sensitive comparison against the display name. A null argument
         * returns false instead of throwing.
         */
        public boolean equalsName(String otherName) {
            return (otherName != null) && mOsName.equals(otherName);
        }

        /**
         * Returns the display name, not the constant name. Use name() when the identifier is
         * needed.
         */
        @Override
        public String toString() {
            return this.mOsName;
        }
    }

    /**
     * Returns a string that uniquely identifies the device.
     *
     * @return String that uniquely identifies the device.
     */
    public String getDeviceIdentifier();

    /**
     * Returns the operation system running on the device.
     *
     * @return operation system running on the device.
     */
    public OperatingSystem getOperatingSystem();

    /**
     * Returns the manufacturer of the device.
     *
     * @return manufacturer of the device.
     */
    public String getManufacturer();

    /**
     * Returns friendly name of the device such as HTC One.
     *
     * @return friendly device name if available.
     */
    public String getDeviceName();

    /**
     * Returns the operating system version.
     *
     * @return version of the operating system running on the device.
     */
    public String getVersion();

    /**
     * Checks if the device is capable of TLS 1.2 connections.
     *
     * @return true if TLS 1.2 is supported
     */
    public boolean supportsTls12();

    /**
     * Returns the device's locale.
     *
     * @return device's locale.
     */
    public Locale getLocale();

    /**
     * Returns the device's current Couchbase Context.
     *
     * @return The Couchbase Context
     */
    public Context getCouchbaseContext();

    /**
     * Returns the ISO8601 data format to be used
     *
     * @return The ISO8601 data format to be used
     */
    DateFormat getISO8601DateFormat();

    /**
     * Returns the SDK information
     *
     * @return The SDK information
     */
    SdkInformation getSdkInformation();
}
