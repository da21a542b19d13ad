package io.mpos.accessories.vipa.operations.callbacks;

/**
 * A no-argument action with no result, invoked through run.
 */
public interface WaitingForPinCallback {
    void run();
}
