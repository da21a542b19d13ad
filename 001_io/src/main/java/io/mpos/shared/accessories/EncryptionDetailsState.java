package io.mpos.shared.accessories;

/**
 * The state of one kind of encryption (SRED, PIN, generic) on an accessory.
 */
public enum EncryptionDetailsState {
    UNKNOWN,
    NOT_AVAILABLE,
    NOT_INITIALIZED,
    READY
}
