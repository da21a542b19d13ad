package io.mpos.shared.accessories;

import io.mpos.shared.helper.Helper;

/**
 * Pairs the Base64 challenge data with its key serial number. The no-argument constructor leaves
 * both null.
 */
public class AuthenticationChallenge {

    String mData;

    String mKSN;

    public AuthenticationChallenge() {
    }

    /**
     * Creates a {@link AuthenticationChallenge} object via previously retrieved data
     *
     * @param data  Base64 encoded data
     * @param keyId key serial number
     */
    public AuthenticationChallenge(String data, String keyId) {
        mData = data;
        mKSN = keyId;
    }

    /**
     * Gets the Base64 encoded data of the challenge
     *
     * @return Base64 encoded data of the challenge
     */
    public String getData() {
        return mData;
    }

    /**
     * Sets the Base64 encoded data of the challenge
     *
     * @param data Base64 encoded data of the challenge
     */
    public void setData(String data) {
        mData = data;
    }

    /**
     * Gets the key serial number
     *
     * @return key serial number
     */
    public String getKsn() {
        return mKSN;
    }

    /**
     * Sets the key serial number
     *
     * @param ksn key serial number
     */
    public void setKsn(String ksn) {
        mKSN = ksn;
    }

    /**
     * Encodes the received {@code byte[]} as Base64 and stores it in {@code data}
     *
     * @param data raw data from the accessory
     */
    public void setAndEncodeData(byte[] data) {
        // trim() drops any leading or trailing whitespace from the encoded text, so equals and
        // hashCode compare only the Base64 characters.
        mData = Helper.encodeBase64(data).trim();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AuthenticationChallenge)) return false;

        AuthenticationChallenge that = (AuthenticationChallenge) o;

        // Null-safe on both fields; two challenges with both fields null are equal and hash to 0.
        if (mData != null ? !mData.equals(that.mData) : that.mData != null) return false;
        if (mKSN != null ? !mKSN.equals(that.mKSN) : that.mKSN != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mData != null ? mData.hashCode() : 0;
        // Combines both field hashes, e.g. null data and a KSN with hash h gives 31 * 0 + h = h.
        result = 31 * result + (mKSN != null ? mKSN.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AuthenticationChallenge{" +
                "mData='" + mData + '\'' +
                ", mKSN='" + mKSN + '\'' +
                '}';
    }
}
