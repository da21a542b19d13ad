/*
 * Collects device facts for the SDK once, in the constructor, from the Android context and Build,
 * then serves them unchanged. Only the Couchbase context and the date format are made anew on each
 * call.
 */
package io.mpos.app.platform;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import io.mpos.platform.DeviceInformation;
import io.mpos.platform.SdkInformation;
import io.mpos.platform.android.SdkJavaContext;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class DefaultDeviceInformation implements DeviceInformation {

    private String deviceIdentifier;
    private Locale locale;
    private String version;
    private OperatingSystem operatingSystem = OperatingSystem.ANDROID;
    private String deviceName, manufacturer;
    private File cacheDirectory;
    private SdkInformation sdkInformation;

    public DefaultDeviceInformation(Context context) {
        // ANDROID_ID can be null, so null is replaced with the fixed text NoAndroidId and the
        // getter never returns null.
        deviceIdentifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceIdentifier == null) {
            deviceIdentifier = "NoAndroidId";
        }
        version = Build.VERSION.RELEASE;
        // Read only once, so a locale change after construction is not seen;
        // AndroidPlatformToolkit builds its options factory from this value.
        locale = context.getResources().getConfiguration().locale;
        cacheDirectory = context.getCacheDir();
        sdkInformation = new DefaultSdkInformation();
        manufacturer = Build.MANUFACTURER;
        deviceName = Build.PRODUCT;
    }

    @Override
    public OperatingSystem getOperatingSystem() {
        return operatingSystem;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getDeviceIdentifier() {
        return deviceIdentifier;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public boolean isFileCacheRequired() {
        // Always true here.
        return true;
    }

    @Override
    public File getCacheDirectory() {
        return cacheDirectory;
    }

    @Override
    public SdkInformation getSdkInformation() {
        return sdkInformation;
    }

    @Override
    public String getManufacturer() {
        return manufacturer;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public com.couchbase.lite.Context getCouchbaseContext() {
        // Returns a new context object on each call.
        return new SdkJavaContext();
    }

    @Override
    public DateFormat getISO8601DateFormat() {
        // Builds a new formatter on each call because SimpleDateFormat is not thread-safe. The Z
        // is a quoted literal, so the output is correct only because of the UTC time zone set on
        // the next line; milliseconds are always printed.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
