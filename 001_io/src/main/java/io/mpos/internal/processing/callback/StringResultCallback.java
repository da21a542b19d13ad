/*
 * Delivers one string on success; failure also carries a transaction identifier.
 */
package io.mpos.internal.processing.callback;

import io.mpos.errors.MposError;

public interface StringResultCallback {
    void success(String result);

    void failure(String transactionIdentifier, MposError error);
}
