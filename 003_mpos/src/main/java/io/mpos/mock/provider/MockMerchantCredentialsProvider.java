/*
 * Merchant credentials provider for mock mode that reports success for login and password reset
 * from a Bolts background task, not on the caller's thread. Login ignores the username, password
 * and shop system identifier and always returns the same fixed merchant identifier and secret key
 * strings.
 */
package io.mpos.mock.provider;

import bolts.Task;

import io.mpos.app.provider.MerchantCredentialsProvider;
import io.mpos.accessory.callback.LoginCallback;
import io.mpos.accessory.callback.ResetPasswordCallback;
import io.mpos.provider.ProviderMode;

import java.util.concurrent.Callable;

public class MockMerchantCredentialsProvider extends MerchantCredentialsProvider {

    /**
     * The provider mode argument is neither stored nor read.
     */
    public MockMerchantCredentialsProvider(ProviderMode providerMode) {

    }

    @Override
    public void login(final String username, final String password, final String shopSystemIdentifier, final LoginCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                callback.success("mock-merchantIdentifier", "mock-merchantSecretKey");
                return null;
            }
        });
    }

    @Override
    public void resetPassword(final String emailAddress, final String shopSystemIdentifier, final ResetPasswordCallback callback) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                callback.success();
                return null;
            }
        });
    }
}
