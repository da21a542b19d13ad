/*
 * Holds an accessory's serial number, OS version, software version, type string and AccessoryType
 * as mutable fields. Details can be built from values, copied from another instance, or updated
 * piecewise by merging in another instance whose non-null fields win. Equality, hashing and the
 * text form use only the four string fields, leaving AccessoryType out.
 */
package io.mpos.shared.accessories;

import io.mpos.accessories.AccessoryDetails;
import io.mpos.accessories.AccessoryType;

/**
 * An implementation of {@link AccessoryDetails} that is used internally for storing accessory details
 */
public class DefaultAccessoryDetails implements AccessoryDetails {

    private String mSerialNumber;
    private String mOsVersion;
    private String mSoftwareVersion;
    private String mType;
    /**
     * Not part of equals, hashCode or toString, so two details differing only here compare equal.
     */
    private AccessoryType mAccessoryType;

    /**
     * Casts the argument, so any other AccessoryDetails type throws ClassCastException and null
     * throws NullPointerException at the first getter; all five fields are copied.
     */
    public DefaultAccessoryDetails(AccessoryDetails accessoryDetails){
        DefaultAccessoryDetails details = (DefaultAccessoryDetails)accessoryDetails;
        mSerialNumber = details.getSerialNumber();
        mOsVersion = details.getOsVersion();
        mSoftwareVersion = details.getSoftwareVersion();
        mType = details.getType();
        mAccessoryType = details.getAccessoryType();
    }

    /**
     * Leaves mAccessoryType null until setAccessoryType or a merge sets it.
     */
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

    public void setSerialNumber(String serialNumber) {
        mSerialNumber = serialNumber;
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

    public void setType(String type) {
        mType = type;
    }

    @Override
    public AccessoryType getAccessoryType() {
        return mAccessoryType;
    }

    public void setAccessoryType(AccessoryType accessoryType) {
        mAccessoryType = accessoryType;
    }

    public void setOsVersion(String osVersion) {
        mOsVersion = osVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        mSoftwareVersion = softwareVersion;
    }

    public void mergeWithAccessoryDetails(DefaultAccessoryDetails accessoryDetails) {
        // A null source leaves this object unchanged.
        if (accessoryDetails == null) {
            return;
        }
        // Each field is copied only when the source's value is non-null, so a merge never clears a
        // field: merging serial null, OS "2.0" into serial "A1", OS "1.0" gives serial "A1", OS
        // "2.0".
        if (accessoryDetails.getAccessoryType() != null) {
            setAccessoryType(accessoryDetails.getAccessoryType());
        }
        if (accessoryDetails.getType() != null) {
            setType(accessoryDetails.getType());
        }
        if (accessoryDetails.getSerialNumber() != null) {
            setSerialNumber(accessoryDetails.getSerialNumber());
        }
        if (accessoryDetails.getSoftwareVersion() != null) {
            setSoftwareVersion(accessoryDetails.getSoftwareVersion());
        }
        if (accessoryDetails.getOsVersion() != null) {
            setOsVersion(accessoryDetails.getOsVersion());
        }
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
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // DefaultAccessoryDetails.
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
        // Combines the same four strings equals compares, multiplying by 31 and using 0 for null,
        // so equal objects hash alike.
        int result = mSerialNumber != null ? mSerialNumber.hashCode() : 0;
        result = 31 * result + (mOsVersion != null ? mOsVersion.hashCode() : 0);
        result = 31 * result + (mSoftwareVersion != null ? mSoftwareVersion.hashCode() : 0);
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        return result;
    }
}
