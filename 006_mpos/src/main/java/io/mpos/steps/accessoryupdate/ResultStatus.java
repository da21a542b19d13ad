package io.mpos.steps.accessoryupdate;

/**
 * How a process step ended.
 */
public enum ResultStatus {
    SUCCESS,
    FAILED,
    ABORTED
}
