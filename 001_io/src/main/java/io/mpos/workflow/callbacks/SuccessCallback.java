/*
 * Single-method callback signalling completion without passing any data.
 */
package io.mpos.workflow.callbacks;

public interface SuccessCallback {
    void success();
}
