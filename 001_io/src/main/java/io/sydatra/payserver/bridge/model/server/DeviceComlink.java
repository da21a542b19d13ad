package io.sydatra.payserver.bridge.model.server;

/**
 * How the server reaches a card reader.
 */
public enum DeviceComlink {
    MOCK,
    WIFI,
    BLUETOOTH,
    USB
}
