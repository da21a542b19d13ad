package io.mpos.steps;

import io.mpos.errors.MposError;

/**
 * Defines the callback mechanism for a ProcessStepChain
 */
public interface ProcessStepCallback {
    /**
     * Called when the process has finished successfully
     */
    void onFinished();

    /**
     * Called when the process failed
     */
    void onError(MposError mposError);
}
