package io.mpos.android.platform;

import io.mpos.platform.SdkInformation;

public class SdkInformationImpl implements SdkInformation {
	@Override
	public String getVersion() {
		return "2.18.0";
	}

	@Override
	public int getVersionNumber() {
		// Shown pairing with getVersion(): 2.18.0 matches 21800 as 2*10000 + 18*100 + 0; change
		// both together.
		return 21800;
	}
}
