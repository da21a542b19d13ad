package io.mpos.accounts.listeners;

import io.mpos.errors.MposError;

/**
 * Hears the outcome of a login with an application: the merchant identifier and secret key on
 * success, the error on failure. Both carry the username of the request.
 */
public interface LoginListener {

    void onLoginSuccessful(String username, String merchantIdentifier, String merchantSecretKey);

    void onLoginFailure(String username, MposError error);
}
