package io.mpos.accessories.components.interaction;

/**
 * Why an interaction on an accessory was aborted.
 */
public enum AbortReason {
    USER_ABORTED,
    TIMED_OUT
}
