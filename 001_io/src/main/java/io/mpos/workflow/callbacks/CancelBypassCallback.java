/*
 * Callback offering two choices, cancel or bypass, to its implementer.
 */
package io.mpos.workflow.callbacks;

public interface CancelBypassCallback {
    void cancel();
    void bypass();
}
