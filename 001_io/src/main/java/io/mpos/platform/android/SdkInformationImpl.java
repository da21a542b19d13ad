/*
 * Reports fixed SDK version values, both as a string and as an integer.
 */
package io.mpos.platform.android;

import io.mpos.platform.SdkInformation;

public final class SdkInformationImpl implements SdkInformation {

    @Override
    public final String getVersion() {
        return "2.25.2";
    }

    @Override
    public final int getVersionNumber() {
        return 22502;
    }
}
