/*
 * Supplies the SDK with facts about the Android device. The constructor reads the device
 * identifier, locale, cache directory and files directory from the given Context once and keeps
 * them. Manufacturer, model and OS release are read from Build on each call. The Couchbase context
 * built here keeps its files in the application's files directory.
 */
package io.mpos.android.platform;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.couchbase.lite.JavaContext;

import io.mpos.platform.DeviceInformation;
import io.mpos.platform.SdkInformation;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Device values of the Android device, read once from the context when built.
 */
public class AndroidDeviceInformation implements DeviceInformation {
	private String deviceIdentifier;
	private Locale locale;
	private File cacheDirectory;
	private com.couchbase.lite.Context couchbaseContext;
	private SdkInformation sdkInformation;

	public AndroidDeviceInformation(final Context context) {
		this.deviceIdentifier = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// When the ANDROID_ID lookup gives null, a fixed placeholder keeps getDeviceIdentifier
		// from returning null.
		if (this.deviceIdentifier == null) {
			this.deviceIdentifier = "NoAndroidId";
		}
		// The locale is captured once, so a later change of the device language is not seen
		// through getLocale.
		this.locale = context.getResources().getConfiguration().locale;
		this.cacheDirectory = context.getCacheDir();
		// The offline store lives in the application's files directory.
		final File filesDir = context.getFilesDir();
		this.couchbaseContext = new JavaContext() {
			@Override
			public File getFilesDir() {
				return filesDir;
			}
		};
		this.sdkInformation = new SdkInformationImpl();
	}

	@Override
	public String getDeviceIdentifier() {
		return this.deviceIdentifier;
	}

	@Override
	public OperatingSystem getOperatingSystem() {
		return OperatingSystem.ANDROID;
	}

	@Override
	public String getManufacturer() {
		return Build.MANUFACTURER;
	}

	@Override
	public String getDeviceName() {
		return Build.MODEL;
	}

	@Override
	public String getVersion() {
		return Build.VERSION.RELEASE;
	}

	@Override
	public Locale getLocale() {
		return this.locale;
	}

	@Override
	public boolean isFileCacheRequired() {
		return true;
	}

	@Override
	public File getCacheDirectory() {
		return this.cacheDirectory;
	}

	@Override
	public com.couchbase.lite.Context getCouchbaseContext() {
		return this.couchbaseContext;
	}

	@Override
	public DateFormat getISO8601DateFormat() {
		// Each call returns a new formatter, so callers never share one SimpleDateFormat, which is
		// not thread-safe. Z writes the zone offset without a colon, such as +0100.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
	}

	@Override
	public SdkInformation getSdkInformation() {
		return this.sdkInformation;
	}
}
