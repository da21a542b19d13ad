package io.mpos.platform.android;

import com.couchbase.lite.Context;

import io.mpos.platform.DeviceInformation;
import io.mpos.platform.SdkInformation;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Device information of a plain Java runtime, read from the system properties and the host name.
 * The identifier is derived from host and user name, so it stays the same across restarts.
 */
public final class DeviceInformationImpl implements DeviceInformation {

    private final String deviceIdentifier;
    private final OperatingSystem operatingSystem;
    private final String deviceName;
    private final SdkInformation sdkInformation = new SdkInformationImpl();

    public DeviceInformationImpl() {
        this.deviceName = hostName();
        this.deviceIdentifier = UUID.nameUUIDFromBytes((deviceName + "/" + System.getProperty("user.name"))
                .getBytes(StandardCharsets.UTF_8)).toString();
        this.operatingSystem = operatingSystemOf(System.getProperty("os.name", ""));
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    private static OperatingSystem operatingSystemOf(String osName) {
        if (osName.startsWith("Windows")) {
            return OperatingSystem.WINDOWS;
        }
        if (osName.startsWith("Linux")) {
            return OperatingSystem.LINUX;
        }
        if (osName.startsWith("Mac")) {
            return OperatingSystem.OSX;
        }
        return OperatingSystem.GENERIC;
    }

    @Override
    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    @Override
    public OperatingSystem getOperatingSystem() {
        return operatingSystem;
    }

    @Override
    public String getManufacturer() {
        return System.getProperty("java.vendor");
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public String getVersion() {
        return System.getProperty("os.version");
    }

    @Override
    public Locale getLocale() {
        return Locale.getDefault();
    }

    /**
     * A plain Java runtime caches no files, so there is no cache directory.
     */
    @Override
    public boolean isFileCacheRequired() {
        return false;
    }

    @Override
    public File getCacheDirectory() {
        return null;
    }

    @Override
    public Context getCouchbaseContext() {
        return new SdkJavaContext();
    }

    /**
     * A new instance on each call, since a DateFormat is not thread-safe. Times are written in UTC.
     */
    @Override
    public DateFormat getISO8601DateFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    @Override
    public SdkInformation getSdkInformation() {
        return sdkInformation;
    }
}
