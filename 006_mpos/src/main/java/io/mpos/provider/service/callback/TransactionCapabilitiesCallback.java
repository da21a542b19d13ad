/*
 * Receives capability lookups from both transaction services; success and failure each carry a
 * summary string besides the transaction data or error.
 */
package io.mpos.provider.service.callback;

import io.mpos.errors.MposError;
import io.mpos.shared.accessories.AdditionalAccessoryCapabilities;
import io.mpos.transactions.Transaction;

public interface TransactionCapabilitiesCallback {
    void success(String summary, Transaction transaction, AdditionalAccessoryCapabilities additionalAccessoryCapabilities);

    void failure(String summary, MposError error);
}
