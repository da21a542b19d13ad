/*
 * Reports a hard-coded SDK version, once as a dotted string and once as an integer.
 */
package io.mpos.app.platform;

import io.mpos.platform.SdkInformation;

public class DefaultSdkInformation implements SdkInformation {

    @Override
    public String getVersion() {
        return "2.8.1";
    }

    @Override
    public int getVersionNumber() {
        return 20801;
    }
}
