/*
 * Declares transaction lookups as abstract void methods whose results go to the callback passed
 * in; subclasses make the backend calls. The constructor only stores the Provider for them.
 */
package io.mpos.app.provider;

import io.mpos.app.provider.callbacks.ReceiptCallback;
import io.mpos.app.provider.callbacks.ReferenceCallback;
import io.mpos.app.provider.callbacks.TransactionCallback;
import io.mpos.accessory.callback.TransactionListCallback;
import io.mpos.internal.receipt.ReceiptType;
import io.mpos.provider.Provider;
import io.mpos.transactionprovider.FilterParameters;

/**
 * Backend lookups for transactions of the provider it is made with: single transactions, pages
 * of transactions, receipts and references.
 */
public abstract class BaseTransactionProvider {

    protected Provider provider;

    public BaseTransactionProvider(Provider provider) {
        this.provider = provider;
    }

    public abstract void lookupTransaction(String identifier, TransactionCallback callback);

    /**
     * Results come one page at a time, chosen by pageSize and pageNumber. includeReceipts is just
     * a flag passed on to the implementation.
     */
    public abstract void listTransactions(FilterParameters filterParameters, boolean includeReceipts, int pageSize, int pageNumber, TransactionListCallback callback);

    public abstract void getReceipt(ReceiptType type, String identifier, String locale, ReceiptCallback callback);

    public abstract void lookupReference(String merchantIdentifier, String number, String methodType, ReferenceCallback callback);
}
