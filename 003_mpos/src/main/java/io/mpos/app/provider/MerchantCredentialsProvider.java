package io.mpos.app.provider;

import io.mpos.accessory.callback.LoginCallback;
import io.mpos.accessory.callback.ResetPasswordCallback;

/**
 * Logs a merchant in and resets merchant passwords; results arrive through the callbacks.
 */
public abstract class MerchantCredentialsProvider {

    public abstract void login(String username, String password, String shopSystemIdentifier, LoginCallback callback);

    public abstract void resetPassword(String emailAddress, String shopSystemIdentifier, ResetPasswordCallback callback);
}
