/*
 * Turns the Provider's listener callbacks into per-request results for transaction lookup,
 * transaction queries and customer receipt sending. Each request first registers an anonymous
 * provider listener and only then issues the provider call. That listener ignores callbacks for
 * other requests by comparing the identifier or the query parameters. It forwards a matching
 * result or error to the caller's listener and then unregisters itself. Every request goes through
 * the single Provider given to the constructor, so requests in flight at the same time each keep
 * their own listener on it.
 */
package io.mpos.transactionprovider;

import io.mpos.errors.MposError;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.SendCustomerReceiptListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.shared.helper.ParameterValidator;
import io.mpos.transactions.Transaction;

import java.util.Arrays;
import java.util.List;

public class DefaultTransactionModule implements TransactionModule {

    private Provider mProvider;

    public DefaultTransactionModule(Provider provider) {
        mProvider = provider;
    }

    @Override
    public void lookupTransaction(final String transactionIdentifier, final LookupTransactionListener listener) {
        // The identifier is checked before any listener is registered or any request is sent.
        ParameterValidator.checkNullOrEmpty(
                Arrays.asList(transactionIdentifier),
                Arrays.asList("transactionIdentifier")
        );

        // The listener is registered before the request on the last line is sent, so a result the
        // provider reports while that call is still running can still reach it.
        mProvider.addTransactionLookupWithTransactionIdentifierListener(new TransactionLookupWithTransactionIdentifierListener() {
            @Override
            public void onTransactionLookupWithTransactionIdentifierSuccess(String identifier, Transaction transaction) {
                // Results for other identifiers, or with a null identifier, are ignored, and the
                // listener stays registered until its own identifier comes back.
                if (identifier != null && identifier.equals(transactionIdentifier)) {
                    // Success passes a null error and failure passes a null transaction, so the
                    // caller tells them apart by which argument is set.
                    listener.onCompleted(transactionIdentifier, transaction, null);
                    // Removing itself after completing keeps a later lookup of the same identifier
                    // from reaching this caller a second time.
                    mProvider.removeTransactionLookupWithTransactionIdentifierListener(this);
                }
            }

            @Override
            public void onTransactionLookupWithTransactionIdentifierFailure(String identifier, MposError error) {
                if (identifier != null && identifier.equals(transactionIdentifier)) {
                    listener.onCompleted(transactionIdentifier, null, error);
                    mProvider.removeTransactionLookupWithTransactionIdentifierListener(this);
                }
            }
        });

        mProvider.lookupTransactionWithTransactionIdentifier(transactionIdentifier);
    }

    @Override
    public void queryTransactions(io.mpos.transactionprovider.FilterParameters filterParameters, final QueryTransactionsListener listener) {
        // The default page is descending order, offset 0 and at most 20 transactions.
        queryTransactions(filterParameters, false, 0, 20, listener);
    }

    @Override
    public void queryTransactions(io.mpos.transactionprovider.FilterParameters filterParameters, boolean orderAscending, int offset, int limit, final QueryTransactionsListener listener) {
        if (filterParameters == null) {
            // A missing filter becomes an empty one whose custom identifier is null, so neither
            // the provider nor the matcher below sees a null filter. Because filterParameters is
            // reassigned here, the anonymous listener cannot capture it, and its value is copied
            // into requestFilter instead.
            filterParameters = new io.mpos.transactionprovider.FilterParameters.Builder().build();
        }
        // Only a success or failure reported for this request's parameters completes this listener.
        // The values passed on come from the provider callback, not from this call.
        final io.mpos.transactionprovider.FilterParameters requestFilter = filterParameters;
        final boolean requestAscending = orderAscending;
        final int requestOffset = offset;
        final int requestLimit = limit;
        mProvider.addQueryTransactionsListener(new io.mpos.provider.listener.QueryTransactionsListener() {
            private boolean matches(FilterParameters filter, boolean ascending, int off, int lim) {
                // requestFilter is never null here. FilterParameters does not override equals, so
                // both tests compare identity, and a callback matches only if the provider hands
                // back the same filter instance. Example: a request with offset 0 and limit 20
                // ignores a callback that reports offset 20 and limit 20, even when the filter is
                // the same.
                return (requestFilter == filter || requestFilter.equals(filter))
                        && requestAscending == ascending && requestOffset == off && requestLimit == lim;
            }

            @Override
            public void onQueryTransactionsSuccess(FilterParameters filterParameters, boolean orderAscending, int offset, int limit, List<Transaction> transactions) {
                if (matches(filterParameters, orderAscending, offset, limit)) {
                    // The callback's values are forwarded, and matches() has just tied them to
                    // this request. The error is null on success, and the transaction list is null
                    // on failure.
                    listener.onCompleted(filterParameters, orderAscending, offset, limit, transactions, null);
                    mProvider.removeQueryTransactionsListener(this);
                }
            }

            @Override
            public void onQueryTransactionsFailure(FilterParameters filterParameters, boolean orderAscending, int offset, int limit, MposError error) {
                if (matches(filterParameters, orderAscending, offset, limit)) {
                    listener.onCompleted(filterParameters, orderAscending, offset, limit, null, error);
                    mProvider.removeQueryTransactionsListener(this);
                }
            }
        });
        mProvider.queryTransactions(filterParameters, orderAscending, offset, limit);
    }

    @Override
    public void sendCustomerReceiptForTransaction(String transactionIdentifier, String email, final SendReceiptListener listener) {
        // Both the identifier and the email are checked before the listener is registered.
        ParameterValidator.checkNullOrEmpty(
                Arrays.asList(transactionIdentifier, email),
                Arrays.asList("transactionIdentifier", "email")
        );

        mProvider.addSendCustomerReceiptListener(new SendCustomerReceiptListener() {
            @Override
            public void onCustomerReceiptSendSuccess(String identifier) {
                // equals is called on the identifier captured from this request, so a null
                // identifier from the provider simply fails the comparison.
                if (transactionIdentifier.equals(identifier)) {
                    listener.onCompleted(transactionIdentifier, null);
                    mProvider.removeSendCustomerReceiptListener(this);
                    mProvider.removeSendCustomerReceiptListener(this);
                }
            }

            @Override
            public void onCustomerReceiptSendFailure(String identifier, MposError error) {
                if (transactionIdentifier.equals(identifier)) {
                    listener.onCompleted(transactionIdentifier, error);
                    mProvider.removeSendCustomerReceiptListener(this);
                }
            }
        });

        mProvider.sendCustomerReceiptForTransaction(transactionIdentifier, email);
    }


}
