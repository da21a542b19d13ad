package io.mpos.accessory.callback;

import io.mpos.errors.MposError;

/**
 * Callback interface for requests to perform a login.
 */
public interface LoginCallback {
    /**
     * Indicates that the login was successful and provides a set of merchant
     * identifier and key.
     * 
     * @param merchantIdentifier
     *            the merchant identifier
     * @param merchantSecretKey
     *            the merchant secret key
     */
    void success(String merchantIdentifier, String merchantSecretKey);

    /**
     * Indicates that the login was unsuccessful
     * 
     * @param mposError
     *            the {@link MposError} describing the occurred error.
     */
    void failure(MposError mposError);
}
