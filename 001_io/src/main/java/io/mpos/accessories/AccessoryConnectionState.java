package io.mpos.accessories;

/**
 * The state of the connection to an accessory.
 */
public enum AccessoryConnectionState {
    UNKNOWN,
    CONFIGURING_COMMUNICATION_LINK,
    CONNECTED,
    CONNECTED_BUT_UNAVAILABLE,
    DISCONNECTED
}
