/*
 * Fetches a transaction by identifier through the transaction service's localized capabilities
 * call. It forwards only the outcome: the transaction on success, the error on failure. The
 * summary text and accessory capabilities that the service also supplies are dropped.
 */
package io.mpos.payment.workflow.request;

import io.mpos.core.TransactionService;
import io.mpos.errors.MposError;
import io.mpos.provider.service.callback.TransactionCapabilitiesCallback;
import io.mpos.shared.accessories.AdditionalAccessoryCapabilities;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.callbacks.TransactionCallback;

import java.util.Locale;

/**
 * Looks a transaction up at the backend by its identifier, for the workflows that recover from a
 * failed call by reading the transaction's current state.
 */
public class TransactionLookup {

    private final TransactionService transactionService;

    public TransactionLookup(TransactionService transactionService) {
        this.transactionService = transactionService;
    }

    /**
     * The locale goes to the capabilities request. The callback is final so the anonymous adapter
     * can capture it.
     */
    public void lookupTransaction(String transactionIdentifier, Locale locale, final TransactionCallback callback) {
        transactionService.fetchLocalizedCapabilities(transactionIdentifier, locale, new TransactionCapabilitiesCallback() {
            @Override
            public void success(String summary, Transaction transaction, AdditionalAccessoryCapabilities additionalAccessoryCapabilities) {
                callback.onTransaction(transaction);
            }

            @Override
            public void failure(String summary, MposError error) {
                callback.onError(error);
            }
        });
    }
}
