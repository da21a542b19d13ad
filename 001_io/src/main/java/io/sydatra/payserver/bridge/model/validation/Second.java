package io.sydatra.payserver.bridge.model.validation;

/**
 * Validation group checked only after the default group passed.
 */
public interface Second {
}
