/*
 * Stores the serial number, OS version, software version and type reported for an accessory, and
 * gives them value semantics through equals, hashCode and toString.
 */
package io.mpos.shared.accessories;

import io.mpos.accessories.AccessoryDetails;

public class DefaultAccessoryDetails implements AccessoryDetails {
    private String mSerialNumber;
    private String mOsVersion;
    private String mSoftwareVersion;
    private String mType;

    public DefaultAccessoryDetails(String serialNumber, String osVersion, String softwareVersion, String type) {
        mSerialNumber = serialNumber;
        mOsVersion = osVersion;
        mSoftwareVersion = softwareVersion;
        mType = type;
    }

    @Override
    public String getSerialNumber() {
        return mSerialNumber;
    }

    /**
     * The serial number is the only field with a setter; changing it changes hashCode, so an
     * instance should not be modified while it sits in a hash-based collection.
     */
    public void setSerialNumber(String mSerialNumber) {
        this.mSerialNumber = mSerialNumber;
    }

    @Override
    public String getOsVersion() {
        return mOsVersion;
    }

    @Override
    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public String toString() {
        return "DefaultAccessoryDetails{" +
                "mSerialNumber='" + mSerialNumber + '\'' +
                ", mOsVersion='" + mOsVersion + '\'' +
                ", mSoftwareVersion='" + mSoftwareVersion + '\'' +
                ", mType='" + mType + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires exactly the same class, so an instance never equals an instance of a subclass;
        // after that, each field matches when both sides are null or equal.
        if (o == null || getClass() != o.getClass()) return false;

        DefaultAccessoryDetails that = (DefaultAccessoryDetails) o;

        if (mOsVersion != null ? !mOsVersion.equals(that.mOsVersion) : that.mOsVersion != null)
            return false;
        if (mSerialNumber != null ? !mSerialNumber.equals(that.mSerialNumber) : that.mSerialNumber != null)
            return false;
        if (mSoftwareVersion != null ? !mSoftwareVersion.equals(that.mSoftwareVersion) : that.mSoftwareVersion != null)
            return false;
        if (mType != null ? !mType.equals(that.mType) : that.mType != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the four field hashes in the order serial, OS, software, type, multiplying by
        // 31 before each addition and counting null as 0; with all four null the result is 0.
        int result = mSerialNumber != null ? mSerialNumber.hashCode() : 0;
        result = 31 * result + (mOsVersion != null ? mOsVersion.hashCode() : 0);
        result = 31 * result + (mSoftwareVersion != null ? mSoftwareVersion.hashCode() : 0);
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        return result;
    }
}
