package io.sydatra.payserver.bridge.model.server;

/**
 * Card reader kinds, including a mock reader for testing.
 */
public enum DeviceType {

    /**
     * Mock card reader used for testing.
     */
    MOCK,

    /**
     * Used for Miura card readers.
     */
    MIURA,

    /**
     * Used for Verifone card readers.
     */
    VERIFONE
}
