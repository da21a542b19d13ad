/*
 * Declares a read-only view of the host device, and an enum that pairs each operating system with
 * its display name.
 */
package io.mpos.platform;

import java.io.File;
import java.util.Locale;

/**
 * The DeviceInformation provides access on device information 
 */
public interface DeviceInformation {

	public enum OperatingSystem
	{
		ANDROID("Android"),
		WINDOWS("Windows"),
		LINUX("Linux"),
		OSX("Mac OS X"),
		GENERIC("Generic");
		
		private final String mOsName;
		
		private OperatingSystem(String osName) {
			mOsName = osName;
		}
		
		/**
		 * Matching is exact and case-sensitive, and null yields false instead of throwing: "Mac OS
		 * X" matches OSX, "mac os x" does not.
		 */
		public boolean equalsName(String osName) {
			return osName == null ? false : mOsName.equals(osName);
		}
		
		@Override
		public String toString() {
			// Returns the display name rather than the constant name, so OSX prints as "Mac OS X".
			return mOsName;
		}
	}

	public String getDeviceIdentifier();
	
	public OperatingSystem getOperatingSystem();
	
	public String getManufacturer();
	
	public String getDeviceName();
	
	public String getVersion();
	
	public Locale getLocale();
	
    public boolean isFileCacheRequired();

    public File getCacheDirectory();
	
    public SdkInformation getSdkInformation();
}
