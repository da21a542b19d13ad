/*
 * Answers merchant credential requests with fixed values and never contacts a backend. Both
 * methods ignore their arguments and report success from a Bolts background thread, so the
 * callbacks never run on the caller's thread.
 */
package io.mpos.mock.accessory;

import bolts.Task;

import io.mpos.internal.processing.CredentialOperations;
import io.mpos.internal.processing.callback.SimpleCallback;
import io.mpos.internal.processing.callback.StringPairCallback;

import java.util.concurrent.Callable;

public final class MockMerchantProvider extends CredentialOperations {

    @Override
    public void requestCredentials(String accessToken, String merchantIdentifier, String merchantSecretKey, final StringPairCallback callback) {
        // The fixed identifier and secret pair is delivered whatever access token, identifier or
        // key is passed in.
        Task.callInBackground(new Callable() {
            @Override
            public Object call() {
                callback.success("mock-merchantIdentifier", "mock-merchantSecretKey");

                return null;
            }
        });
    }

    @Override
    public void requestCredentialsSimple(String subject, String reference, final SimpleCallback callback) {
        Task.callInBackground(new Callable() {
            @Override
            public Object call() {
                callback.success();

                return null;
            }
        });
    }

}
