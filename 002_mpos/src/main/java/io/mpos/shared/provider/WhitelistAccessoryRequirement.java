/*
 * A plain value holder for one named requirement of a whitelisted accessory: a name, a version,
 * raw data and signature bytes, and MD5 and SHA-256 strings. The fields are set through the
 * setters or the name-only constructor. equals and hashCode cover all six fields and compare the
 * byte arrays by content, so two instances holding separate but equal arrays are equal and hash
 * alike.
 */
package io.mpos.shared.provider;

import java.util.Arrays;

public class WhitelistAccessoryRequirement {
    private String mName;
    private String mVersion;
    private byte[] mData;
    private byte[] mSignature;
    private String mMd5;
    private String mSha256;

    public WhitelistAccessoryRequirement() {
    }

    public WhitelistAccessoryRequirement(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        this.mVersion = version;
    }

    /**
     * Returns the stored array itself, so changing its contents also changes this object's
     * equality and hash; the same holds for getSignature.
     */
    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        this.mData = data;
    }

    public byte[] getSignature() {
        return mSignature;
    }

    public void setSignature(byte[] signature) {
        this.mSignature = signature;
    }

    public String getMd5() {
        return mMd5;
    }

    public void setMd5(String md5) {
        this.mMd5 = md5;
    }

    public String getSha256() {
        return mSha256;
    }

    public void setSha256(String sha256) {
        this.mSha256 = sha256;
    }

    @Override
    public String toString() {
        return "WhitelistAccessoryRequirement{" +
                "mName='" + mName + '\'' +
                ", mVersion='" + mVersion + '\'' +
                ", mData='" + Arrays.toString(mData) + '\'' +
                ", mSignature='" + Arrays.toString(mSignature) + '\'' +
                ", mMd5='" + mMd5 + '\'' +
                ", mSha256='" + mSha256 + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals an instance of this
        // class.
        if (o == null || getClass() != o.getClass()) return false;

        WhitelistAccessoryRequirement that = (WhitelistAccessoryRequirement) o;

        if (mData != null ? !Arrays.equals(mData, that.mData) : that.mData != null) return false;
        if (mMd5 != null ? !mMd5.equals(that.mMd5) : that.mMd5 != null) return false;
        if (mName != null ? !mName.equals(that.mName) : that.mName != null) return false;
        if (mSha256 != null ? !mSha256.equals(that.mSha256) : that.mSha256 != null) return false;
        if (mSignature != null ? !Arrays.equals(mSignature, that.mSignature) : that.mSignature != null)
            return false;
        if (mVersion != null ? !mVersion.equals(that.mVersion) : that.mVersion != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Combines the fields with the usual multiplier of 31, and a null field adds 0. For
        // example, when every field is null the result stays 0 at each step.
        int result = mName != null ? mName.hashCode() : 0;
        result = 31 * result + (mVersion != null ? mVersion.hashCode() : 0);
        result = 31 * result + (mData != null ? Arrays.hashCode(mData) : 0);
        result = 31 * result + (mSignature != null ? Arrays.hashCode(mSignature) : 0);
        result = 31 * result + (mMd5 != null ? mMd5.hashCode() : 0);
        result = 31 * result + (mSha256 != null ? mSha256.hashCode() : 0);
        return result;
    }
}
