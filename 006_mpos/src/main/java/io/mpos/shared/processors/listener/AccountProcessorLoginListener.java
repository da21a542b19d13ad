package io.mpos.shared.processors.listener;

import io.mpos.errors.MposError;

/**
 * Told the merchant credentials after a login, or the error.
 */
public interface AccountProcessorLoginListener {

    void success(String merchantIdentifier, String merchantSecretKey);

    void failure(MposError error);
}
