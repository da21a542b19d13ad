package io.mpos.network.sydatra.support;

import io.mpos.errors.MposError;

/**
 * Receives the error of a failed or cancelled background task.
 */
public interface FailureListener {

    void onFailure(MposError error);
}
