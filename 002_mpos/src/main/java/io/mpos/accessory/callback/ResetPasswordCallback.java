package io.mpos.accessory.callback;

import io.mpos.errors.MposError;

/**
 * Callback interface for calls to reset a password.
 */
public interface ResetPasswordCallback {
    /**
     * Callback to indicate that the password reset was successful.
     */
    void success();

    /**
     * Callback to indicate that the password reset was unsuccessful
     * 
     * @param mposError
     *            the {@link MposError} describing the occurred error.
     */
    void failure(MposError mposError);
}
