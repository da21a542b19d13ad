/*
 * Receives the result of connecting an accessory: the transaction plus additional accessory
 * capabilities on success, or an MposError on failure.
 */
package io.mpos.provider.service.callback;

import io.mpos.errors.MposError;
import io.mpos.shared.accessories.AdditionalAccessoryCapabilities;
import io.mpos.transactions.Transaction;

public interface CapabilitiesCallback {
    void success(Transaction transaction, AdditionalAccessoryCapabilities additionalAccessoryCapabilities);

    void failure(MposError error);
}
