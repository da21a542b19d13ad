package io.mpos.platform;

/**
 * The version of the SDK.
 */
public interface SdkInformation {

    /**
     * @return the version, e.g. "2.25.2"
     */
    String getVersion();

    /**
     * @return the version as one number, e.g. 22502 for 2.25.2
     */
    int getVersionNumber();
}
