/*
 * Declares password reset and login keyed by device ID and serial, each reporting through a
 * callback. Unlike its sibling operation classes, this class takes no Provider.
 */
package io.mpos.operations;

import io.mpos.accessory.callback.LoginCallback;
import io.mpos.accessory.callback.ResetPasswordCallback;

public abstract class ServerOperations {
    public abstract void resetPassword(String deviceId, String serial, ResetPasswordCallback callback);

    public abstract void loginWithApplication(String deviceId, String serial, String password, LoginCallback callback);
}
