/*
 * Holds four separate EncryptionDetailsState values (SRED, PIN, generic and key updates) and
 * prints them in toString for logging. Every field starts as UNKNOWN. The three-argument
 * constructor replaces all four, and the first three can be changed later through setters. Key
 * updates has no setter, so its value is fixed when the object is built. equals and hashCode are
 * not overridden, so two instances with the same states are still different objects to
 * collections.
 */
package io.mpos.shared.accessories;

/**
 * Value object for the encryption details.
 * Encapsulates the states of three encryption types:
 *  - SRED
 *  - PIN
 *  - Generic
 */
public class EncryptionDetails {

    private EncryptionDetailsState mSredState = EncryptionDetailsState.UNKNOWN;
    private EncryptionDetailsState mPinState = EncryptionDetailsState.UNKNOWN;
    private EncryptionDetailsState mGenericState = EncryptionDetailsState.UNKNOWN;
    /**
     * Only readable through getKeyUpdates; which constructor is used decides whether it stays
     * UNKNOWN.
     */
    private EncryptionDetailsState mKeyUpdates = EncryptionDetailsState.UNKNOWN;

    public EncryptionDetails() { }
    
    public EncryptionDetails(EncryptionDetailsState pSredState, EncryptionDetailsState pPinState, EncryptionDetailsState pGenericState) {
        mSredState = pSredState;
        mPinState = pPinState;
        mGenericState = pGenericState;
        // Unlike the no-argument constructor, this one sets key updates to READY rather than UNKNOWN.
        mKeyUpdates = EncryptionDetailsState.READY;
    }
    
    public EncryptionDetailsState getSredState() {
        return mSredState;
    }

    public void setSredState(EncryptionDetailsState pSredState) {
        this.mSredState = pSredState;
    }

    public EncryptionDetailsState getPinState() {
        return mPinState;
    }

    public void setPinState(EncryptionDetailsState pPinState) {
        this.mPinState = pPinState;
    }

    public EncryptionDetailsState getGenericState() {
        return mGenericState;
    }

    public void setGenericState(EncryptionDetailsState pGenericState) {
        this.mGenericState = pGenericState;
    }

    public EncryptionDetailsState getKeyUpdates() {
        return mKeyUpdates;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("EncryptionDetails{");
        sb.append("mSredState=").append(mSredState);
        sb.append(", mPinState=").append(mPinState);
        sb.append(", mGenericState=").append(mGenericState);
        sb.append(", mKeyUpdates=").append(mKeyUpdates);
        sb.append('}');
        return sb.toString();
    }

}
