/*
 * Holds a named file payload for an accessory, with an optional MD5 string that is set separately
 * after construction. Equality and hashing use all three fields, and the payload is compared by
 * its byte content.
 */
package io.mpos.shared.accessories.modules;

import java.util.Arrays;

public class AccessoryFile {

    private String mFilename;
    private byte[] mPayload;
    /**
     * The constructor does not set this, so it stays null until setMD5 is called. Two files with
     * the same name and bytes are unequal if only one has an MD5.
     */
    private String mMD5;

    public AccessoryFile(final String filename, final byte[] payload) {
        mFilename = filename;
        mPayload = payload;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String mFilename) {
        this.mFilename = mFilename;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public void setPayload(byte[] payload) {
        this.mPayload = payload;
    }

    public String getMD5() {
        return mMD5;
    }

    public void setMD5(String MD5) {
        this.mMD5 = MD5;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AccessoryFile that = (AccessoryFile) o;

        if (mFilename != null ? !mFilename.equals(that.mFilename) : that.mFilename != null)
            return false;
        // Arrays.equals compares contents, so two distinct arrays holding the same bytes match,
        // and two null payloads match too.
        if (!Arrays.equals(mPayload, that.mPayload)) return false;
        return !(mMD5 != null ? !mMD5.equals(that.mMD5) : that.mMD5 != null);

    }

    @Override
    public int hashCode() {
        int result = mFilename != null ? mFilename.hashCode() : 0;
        // Arrays.hashCode keeps the hash consistent with the content-based payload check in
        // equals.
        result = 31 * result + Arrays.hashCode(mPayload);
        result = 31 * result + (mMD5 != null ? mMD5.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Only the payload length is printed, or "null!" when there is no payload, never the
        // bytes.
        return "AccessoryFile{" +
                "mFilename='" + mFilename + '\'' +
                ", mPayload.length=" + (mPayload != null ? mPayload.length : "null!") +
                ", mMD5='" + mMD5 + '\'' +
                '}';
    }
}
