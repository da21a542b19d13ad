package io.sydatra.payserver.bridge.model.server;

/**
 * Outcome of an abort request.
 */
public enum AbortStatus {
    OK,
    CANNOT_BE_ABORTED,
    NOTHING_TO_ABORT
}
