/*
 * Pairs a file name with its byte payload and an optional MD5 string. All three fields can be
 * changed through setters and take part in equals and hashCode. The payload is compared by content
 * with Arrays.equals, not by reference. toString prints only the payload length, or "null!" when
 * there is no payload, rather than the bytes.
 */
package io.mpos.shared.accessories.modules;

import java.util.Arrays;

/**
 * An accessory file.
 */
public class AccessoryFile {

    private String mFilename;
    /**
     * The array reference is stored and returned directly, so changes a caller makes to it show up
     * here and change equality and hash code.
     */
    private byte[] mPayload;
    /** may be null */
    private String mMD5;

    public AccessoryFile(String pFilename, byte[] pPayload) {
        mFilename = pFilename;
        mPayload = pPayload;
    }

    public String getFilename() {
        return mFilename;
    }

    public void setFilename(String pFilename) {
        mFilename = pFilename;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public void setPayload(byte[] pPayload) {
        mPayload = pPayload;
    }

    public String getMD5() {
        return mMD5;
    }

    public void setMD5(String pMD5) {
        mMD5 = pMD5;
    }

    @Override
    public boolean equals(Object pO) {
        if (this == pO) return true;
        if (pO == null || getClass() != pO.getClass()) return false;

        AccessoryFile that = (AccessoryFile) pO;

        if (mFilename != null ? !mFilename.equals(that.mFilename) : that.mFilename != null)
            return false;
        if (!Arrays.equals(mPayload, that.mPayload)) return false;
        if (mMD5 != null) {
            return mMD5.equals(that.mMD5);
        } else {
            return that.mMD5 == null;
        }
    }

    @Override
    public int hashCode() {
        int result = mFilename != null ? mFilename.hashCode() : 0;
        result = 31 * result + Arrays.hashCode(mPayload);
        result = 31 * result + (mMD5 != null ? mMD5.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AccessoryFile{");
        sb.append("mFilename='").append(mFilename).append('\'');
        // The Integer is cast to Object so both branches of the conditional share a type for
        // append.
        sb.append(", mPayload.length=").append((mPayload != null) ? (Object) Integer.valueOf(mPayload.length) : "null!");
        sb.append(", mMD5='").append(mMD5).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
