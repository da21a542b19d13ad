package io.mpos.accounts.listeners;

import io.mpos.errors.MposError;

/**
 * Hears the outcome of a password reset request for the given username.
 */
public interface PasswordResetRequestListener {

    void onPasswordResetRequestSuccessful(String username);

    void onPasswordResetRequestFailure(String username, MposError error);
}
