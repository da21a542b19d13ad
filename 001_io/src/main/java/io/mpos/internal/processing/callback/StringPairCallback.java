/*
 * Delivers a key and secret pair on success, or an MposError.
 */
package io.mpos.internal.processing.callback;

import io.mpos.errors.MposError;

public interface StringPairCallback {
    void success(String key, String secret);

    void failure(MposError error);
}
