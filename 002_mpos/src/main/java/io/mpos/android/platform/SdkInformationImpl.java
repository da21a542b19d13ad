/*
 * Reports the version name and version code that the build generates into BuildConfig.
 */
package io.mpos.android.platform;

import io.mpos.BuildConfig;
import io.mpos.platform.SdkInformation;

public class SdkInformationImpl implements SdkInformation {
	@Override
	public String getVersion() {
		return BuildConfig.VERSION_NAME;
	}

	@Override
	public int getVersionNumber() {
		// Pairs with getVersion(): 2.18.0 matches 21800 as 2*10000 + 18*100 + 0.
		return BuildConfig.VERSION_CODE;
	}
}
