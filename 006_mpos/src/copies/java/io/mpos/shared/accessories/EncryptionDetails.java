/*
 * Holds four encryption states of an accessory (SRED, PIN, generic and key updates), each starting
 * as UNKNOWN unless a constructor or setter replaces it. The three-argument constructor chains to
 * the four-argument one and fills in the key-update state.
 */
package io.mpos.shared.accessories;

/**
 * Encryption details
 *
 */
public class EncryptionDetails {
    private EncryptionDetailsState mSredState = EncryptionDetailsState.UNKNOWN;
    private EncryptionDetailsState mPinState = EncryptionDetailsState.UNKNOWN;
    private EncryptionDetailsState mGenericState = EncryptionDetailsState.UNKNOWN;
    /**
     * Has no setter, so only a constructor can set this; it stays fixed after construction.
     */
    private EncryptionDetailsState mKeyUpdates = EncryptionDetailsState.UNKNOWN;

    /**
     * Leaves all four states at UNKNOWN, including key updates.
     */
    public EncryptionDetails() {
    }
    /**
     * Stores the arguments as given; a null argument is kept as null rather than replaced by
     * UNKNOWN.
     */
    public EncryptionDetails(EncryptionDetailsState sredState, EncryptionDetailsState pinState, EncryptionDetailsState genericState, EncryptionDetailsState keyUpdates){
        mSredState = sredState;
        mPinState = pinState;
        mGenericState = genericState;
        mKeyUpdates = keyUpdates;
    }

    /**
     * Defaults key updates to READY, not UNKNOWN as the no-argument constructor does; e.g. new
     * EncryptionDetails(a, b, c).getKeyUpdates() returns READY.
     */
    public EncryptionDetails(EncryptionDetailsState sredState, EncryptionDetailsState pinState, EncryptionDetailsState genericState) {
        this(sredState, pinState, genericState, EncryptionDetailsState.READY);
    }

    public EncryptionDetailsState getSredState() {
        return mSredState;
    }

    public void setSredState(EncryptionDetailsState mSredState) {
        this.mSredState = mSredState;
    }

    public EncryptionDetailsState getPinState() {
        return mPinState;
    }

    public void setPinState(EncryptionDetailsState mPinState) {
        this.mPinState = mPinState;
    }

    public EncryptionDetailsState getGenericState() {
        return mGenericState;
    }

    public EncryptionDetailsState getKeyUpdates() {
        return mKeyUpdates;
    }

    public void setGenericState(EncryptionDetailsState mGenericState) {
        this.mGenericState = mGenericState;
    }

    @Override
    public String toString() {
        return "EncryptionDetails{" +
                "mSredState=" + mSredState +
                ", mPinState=" + mPinState +
                ", mGenericState=" + mGenericState +
                ", mKeyUpdates=" + mKeyUpdates +
                '}';
    }
}
