/*
 * Mutable holder for an accessory's key material, filled field by field through setters. Nothing
 * is validated or copied, so the arrays and the list are stored as the very references passed in.
 */
package io.mpos.shared.accessories.modules;

import java.util.List;

/**
 * The keys the backend generated for an accessory (SRED and PIN keys with their terminal
 * management values), or the key files it sends to be loaded onto the accessory.
 */
public class AccessoryKeys {

    /**
     * The HSM public key is held as a String, unlike the binary keys below.
     */
    private String mHsmPublicKey;

    /**
     * SRED group: the key, its IKSN, and a terminal management key with its signature. All are
     * byte arrays except the IKSN, which is a String.
     */
    private byte[] mSredKey;
    private String mSredIksn;
    private byte[] mSredTerminalManagementKey;
    private byte[] mSredTerminalManagementSignature;

    /**
     * The PIN group mirrors the SRED group field for field.
     */
    private byte[] mPinKey;
    private String mPinIksn;
    private byte[] mPinTerminalManagementKey;
    private byte[] mPinTerminalManagementSignature;

    /**
     * The key files are the alternative to the generated keys above, and this is the only field
     * with a getter.
     */
    private List<AccessoryFile> mKeyFiles;

    public void setHsmPublicKey(String hsmPublicKey) {
        mHsmPublicKey = hsmPublicKey;
    }

    public void setSredKey(byte[] sredKey) {
        mSredKey = sredKey;
    }

    public void setSredIksn(String sredIksn) {
        mSredIksn = sredIksn;
    }

    public void setSredTerminalManagementKey(byte[] sredTerminalManagementKey) {
        mSredTerminalManagementKey = sredTerminalManagementKey;
    }

    public void setSredTerminalManagementSignature(byte[] sredTerminalManagementSignature) {
        mSredTerminalManagementSignature = sredTerminalManagementSignature;
    }

    public void setPinKey(byte[] pinKey) {
        mPinKey = pinKey;
    }

    public void setPinIksn(String pinIksn) {
        mPinIksn = pinIksn;
    }

    public void setPinTerminalManagementKey(byte[] pinTerminalManagementKey) {
        mPinTerminalManagementKey = pinTerminalManagementKey;
    }

    public void setPinTerminalManagementSignature(byte[] pinTerminalManagementSignature) {
        mPinTerminalManagementSignature = pinTerminalManagementSignature;
    }

    /**
     * Returns the stored list itself, so changes a caller makes are visible here. It is null until
     * setKeyFiles is called.
     */
    public List<AccessoryFile> getKeyFiles() {
        return mKeyFiles;
    }

    public void setKeyFiles(List<AccessoryFile> keyFiles) {
        mKeyFiles = keyFiles;
    }
}
