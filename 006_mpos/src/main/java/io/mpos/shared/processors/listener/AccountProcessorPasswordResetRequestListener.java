package io.mpos.shared.processors.listener;

import io.mpos.errors.MposError;

/**
 * Told whether a password reset request went through.
 */
public interface AccountProcessorPasswordResetRequestListener {

    void success();

    void failure(MposError error);
}
