package io.sydatra.payserver.bridge.model.message;

/**
 * Outcome of a request, as carried by its response.
 */
public enum MessageStatus {
    OK,
    ERROR
}
