/*
 * Single-method callback reporting an outcome as a boolean flag.
 */
package io.mpos.workflow.callbacks;

public interface BooleanSuccessCallback {
    void success(boolean success);
}
