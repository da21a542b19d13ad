package io.sydatra.payserver.server.service.setup.parser.model;

/**
 * Error codes of a configuration file that cannot be used.
 */
public enum ConfigFileError {
    SERVER_ENDPOINT_MISSING,
    DEVICE_INVALID
}
