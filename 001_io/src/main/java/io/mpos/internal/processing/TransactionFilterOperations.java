/*
 * Declares asynchronous transaction search, paged filtering and receipt retrieval against the
 * provider held by ProviderOperations.
 */
package io.mpos.internal.processing;

import io.mpos.internal.processing.callback.FilteredTransactionsCallback;
import io.mpos.internal.processing.callback.StringResultCallback;
import io.mpos.internal.processing.callback.StringTransactionCallback;
import io.mpos.provider.Provider;
import io.mpos.transactionprovider.FilterParameters;

import java.util.Locale;

public abstract class TransactionFilterOperations extends ProviderOperations {
    public TransactionFilterOperations(Provider provider) {
        super(provider);
    }

    public abstract void queryTransactionsByString(String searchString, Locale locale, StringTransactionCallback listener);

    /**
     * The callback receives filter, sort, offset and count back on both success and failure, so a
     * handler can tell which page request a result answers.
     */
    public abstract void filterTransactions(FilterParameters filter, boolean sort, int offset, int count,
                                            Locale locale, FilteredTransactionsCallback listener);

    public abstract void fetchReceipt(String identifier, String template, Locale locale, StringResultCallback listener);

}
