package io.mpos.accessories;

/**
 * The state of a connected accessory.
 */
public enum AccessoryState {
    UNKNOWN,
    IDLE,
    AUTHENTICATING,
    UPDATING
}
