/*
 * Declares provider queries over existing transactions: lookup by transaction identifier, paged
 * filtered listing and sending a customer receipt by e-mail. Each query reports through a callback
 * and takes an overrideLocale.
 */
package io.mpos.operations;

import io.mpos.accessory.callback.StringResultCallback;
import io.mpos.accessory.callback.TransactionIdCallback;
import io.mpos.accessory.callback.TransactionListCallback;
import io.mpos.internal.processing.ProviderOperations;
import io.mpos.provider.Provider;
import io.mpos.transactionprovider.FilterParameters;

import java.util.Locale;

public abstract class FilterOperations extends ProviderOperations {

    public abstract void lookupTransactionWithTransactionIdentifier(String transactionIdentifier, Locale overrideLocale, TransactionIdCallback callback);

    /**
     * page and pageSize are plain ints, and no range is enforced at this level.
     */
    public abstract void queryTransactions(FilterParameters parameters, boolean includeReceipt, int page, int pageSize, Locale overrideLocale, TransactionListCallback callback);

    public FilterOperations(Provider provider) {
        super(provider);
    }

    public abstract void sendCustomerReceipt(String transactionIdentifier, String email, Locale overrideLocale, StringResultCallback callback);
}
