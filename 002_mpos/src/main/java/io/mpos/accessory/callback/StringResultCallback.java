package io.mpos.accessory.callback;

import io.mpos.errors.MposError;

/**
 * Callback interface for calls that have a {@link String} as result.
 */
public interface StringResultCallback {
    /**
     * Callback to indicate that the call was successful.
     * 
     * @param result
     *            The {@link String} result of the call.
     */
    void success(String result);

    /**
     * Callback to indicate that the call was unsuccessful.
     * 
     * @param identifier
     *            The String identifier related to the call.
     * @param mposError
     *            The {@link MposError} describing the occurred error.
     */
    void failure(String identifier, MposError mposError);
}
