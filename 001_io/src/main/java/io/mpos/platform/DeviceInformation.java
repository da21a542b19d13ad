package io.mpos.platform;

import com.couchbase.lite.Context;

import java.io.File;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Locale;

import javax.net.ssl.SSLContext;

/**
 * Interface to provide information about the device the SDK is running on.
 *
 */
public interface DeviceInformation {

    /**
     * Each constant carries a display name used by toString and equalsName, distinct from its
     * constant name.
     */
    static enum OperatingSystem {

        /**
         * The Android operating system.
         */
        ANDROID("Android"),

        /**
         * The Windows operating system.
         */
        WINDOWS("Windows"),

        /**
         * The Linux operating system (Don't use this for Android!).
         */
        LINUX("Linux"),

        /**
         * The Macintosh operating system.
         */
        OSX("Mac OS X"),

        /**
         * Generic operating system
         */
        GENERIC("Generic");

        private final String mOsName;

        private OperatingSystem(String osName) {
            mOsName = osName;
        }

        /**
         * Helper method to compare the name of the Operation System to a string.
         * @param osName the name of the Operation System to compare
         * @return {@code true} if this {@code OperatingSystem} enum equals the {@code osName} provided
         */
        public final boolean equalsName(String osName) {
            // A null name never matches any constant.
            if (osName == null) {
                return false;
            } else {
                // Exact, case-sensitive comparison against the display name: "Mac OS X" matches
                // OSX, while "OSX" or "android" do not.
                return mOsName.equals(osName);
            }
        }

        /**
         * Returns the display name, not name(), so OperatingSystem.valueOf(os.toString()) throws
         * IllegalArgumentException for every constant; use name() when a value must be converted
         * back.
         */
        @Override
        public final String toString() {
            return mOsName;
        }

    }

    /**
     * Returns the platform independent device identifier.
     * @return the device identifier
     */
    String getDeviceIdentifier();

    /**
     * Returns the operating system the SDK is executed on.
     * @return the operating system the SDK is executed on
     */
    OperatingSystem getOperatingSystem();

    /**
     * Returns the manufacturer of the device SDK is executed on.
     * @return the manufacturer of the device SDK is executed on
     */
    String getManufacturer();

    /**
     * Returns the device name.
     */
    String getDeviceName();

    /**
     * Returns the version number.
     */
    String getVersion();

    /**
     * Returns the current locale of the device.
     */
    Locale getLocale();

    /**
     * Returns whether the implementation of the mPOS SDK requires caching of files on the device. If it returns
     * {@code true} the directory returned by {@link #getCacheDirectory()} must not be {@code null}. In addition the
     * implementation must make sure that the cache directory actually exist.
     * @return whether the implementation of the mPOS SDK requires caching of files on the device
     */
    boolean isFileCacheRequired();

    /**
     * Returns a device specific cache directory.<br />
     * <br />
     * <b>Attention:</b> Implementations must return the device specific and
     * <b>already existing</b> cache directory here if {@link #isFileCacheRequired} returns {@code true}. In case
     * {@link #isFileCacheRequired} returns {@code false} this method may return {@code null}.
     * @return the device specific cache directory or {@code null} if device has no directory to cache files
     */
    File getCacheDirectory();

    /**
     * Returns the couchbase {@link Context} that the SDK shall use.
     * @return couchbase {@link Context} or {@code null}
     */
    Context getCouchbaseContext();

    /**
     * Returns an instance of the ISO 8601 date format. This method is supposed to return a new instance for each
     * call, as SimpleDateFormat does not support synchronized usage by multiple threads.
     */
    DateFormat getISO8601DateFormat();

    /**
     * Returns the SDK information.
     * @return the SDK information
     */
    SdkInformation getSdkInformation();

    /**
     * Checks if the device is capable of TLS 1.2 connections: its default TLS context supports
     * the protocol.
     *
     * @return true if TLS 1.2 is supported
     */
    default boolean supportsTls12() {
        try {
            return Arrays.asList(SSLContext.getDefault().getSupportedSSLParameters().getProtocols()).contains("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
    }
}
