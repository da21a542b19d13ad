/*
 * Abstract contract for asynchronous credential lookups: each call returns nothing and delivers
 * its outcome through the callback passed in.
 */
package io.mpos.internal.processing;

import io.mpos.internal.processing.callback.SimpleCallback;
import io.mpos.internal.processing.callback.StringPairCallback;

public abstract class CredentialOperations {
    public abstract void requestCredentials(String identifier, String currency, String reference, StringPairCallback callback);

    public abstract void requestCredentialsSimple(String merchantIdentifier, String externalProviderId, SimpleCallback callback);
}
