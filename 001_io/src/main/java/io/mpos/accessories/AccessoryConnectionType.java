package io.mpos.accessories;

/**
 * The way an accessory is connected.
 */
public enum AccessoryConnectionType {
    UNKNOWN,
    AUDIO_JACK,
    BONJOUR,
    EXTERNAL_ACCESSORY,
    INTEGRATED,
    SERIAL_PORT,
    TCP,
    SEWOO_SDK
}
