package io.mpos.shared.communicationmodules;

import io.mpos.errors.MposError;

/**
 * Listener for an operation (e.g. connect or disconnect) that succeeds or fails.
 */
public interface SuccessFailureListener {

    /**
     * @param result extra information about the success, may be null
     */
    void onSuccess(Object result);

    void onFailure(MposError error);
}
