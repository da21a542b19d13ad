/*
 * Offers transaction lookup, paged transaction queries and customer receipt sending on top of a
 * Provider that reports results through callbacks. Each request raises the ProcessTracker's
 * non-card count, registers a one-shot listener on the provider and then issues the request. The
 * listener ignores callbacks meant for other requests. On its own result it lowers the count,
 * passes the outcome to the caller's listener and unregisters itself. Several requests may share
 * the provider at once, so matching by identifier or by query arguments is what keeps results from
 * reaching the wrong caller.
 */
package io.mpos.transactionprovider;

import io.mpos.errors.MposError;
import io.mpos.provider.Provider;
import io.mpos.provider.listener.SendCustomerReceiptListener;
import io.mpos.provider.listener.TransactionLookupWithTransactionIdentifierListener;
import io.mpos.shared.helper.ParameterValidator;
import io.mpos.shared.transactionprovider.ProcessTracker;
import io.mpos.transactions.Transaction;

import java.util.Arrays;
import java.util.List;

/**
 * The default {@link TransactionModule} implementation.
 *
 */
public class DefaultTransactionModule implements TransactionModule {

    /**
     * Every request made here gets its result back through listeners registered on this provider,
     * and concurrent requests share those callbacks.
     */
    private Provider mProvider;
    /**
     * Counts ongoing non-card operations: each request adds one, and its matched success or
     * failure removes one.
     */
    private ProcessTracker mProcessTracker;

    public DefaultTransactionModule(Provider provider, ProcessTracker processTracker) {
        mProvider = provider;
        mProcessTracker = processTracker;
    }

    /**
     * The lookup result arrives asynchronously. The listener gets either the transaction with a
     * null error or a null transaction with the error.
     */
    @Override
    public void lookupTransaction(final String transactionIdentifier, final LookupTransactionListener listener) {
        ParameterValidator.checkNullOrEmpty(Arrays.asList(transactionIdentifier), Arrays.asList("transactionIdentifier"));
        mProcessTracker.incrementNonCardProcessOngoing();
        mProvider.addTransactionLookupWithTransactionIdentifierListener(new TransactionLookupWithTransactionIdentifierListener() {

            @Override
            public void onTransactionLookupWithTransactionIdentifierSuccess(String operationIdentifier, Transaction transaction) {
                // Callbacks for other lookups, or ones without an identifier, are ignored, so
                // concurrent lookups each receive only their own result.
                if (null != operationIdentifier && operationIdentifier.equals(transactionIdentifier)) {
                    mProcessTracker.decrementNonCardProcessOngoing();
                    listener.onCompleted(transactionIdentifier, transaction, null);
                    mProvider.removeTransactionLookupWithTransactionIdentifierListener(this);
                }
            }

            @Override
            public void onTransactionLookupWithTransactionIdentifierFailure(String operationIdentifier, MposError e) {
                if (null != operationIdentifier && operationIdentifier.equals(transactionIdentifier)) {
                    mProcessTracker.decrementNonCardProcessOngoing();
                    listener.onCompleted(transactionIdentifier, null, e);
                    mProvider.removeTransactionLookupWithTransactionIdentifierListener(this);
                }
            }
        });
        // The request is issued only after the listener is registered, so a result delivered right
        // away still finds it.
        mProvider.lookupTransactionWithTransactionIdentifier(transactionIdentifier);
    }

    /**
     * Defaults to descending order, offset 0 and a limit of 20, so it asks for the first page of
     * at most 20 entries.
     */
    @Override
    public void queryTransactions(FilterParameters filterParameters, final QueryTransactionsListener listener) {
        queryTransactions(filterParameters, false, 0, 20, listener);
    }

    @Override
    public void queryTransactions(FilterParameters filterParameters, boolean sortingAscending, int offset, int limit, final QueryTransactionsListener listener) {
        // A null filter is replaced by a built default filter. That same object is sent to the
        // provider and captured for matching, so the callbacks still correlate.
        if (null == filterParameters) {
            filterParameters = new FilterParameters.Builder().build();
        }

        mProcessTracker.incrementNonCardProcessOngoing();
        // Only the success or failure reported for this call's filter, order and page completes
        // and unregisters this listener.
        final FilterParameters requestFilter = filterParameters;
        final boolean requestAscending = sortingAscending;
        final int requestOffset = offset;
        final int requestLimit = limit;
        mProvider.addQueryTransactionsListener(new io.mpos.provider.listener.QueryTransactionsListener() {
            // The filter is compared by reference, so only a callback carrying the exact instance
            // passed to the provider matches. An equal but distinct filter object is ignored, as
            // is a result for another page or sort order.
            private boolean matches(FilterParameters filter, boolean ascending, int off, int lim) {
                return requestFilter == filter && requestAscending == ascending && requestOffset == off && requestLimit == lim;
            }

            @Override
            public void onQueryTransactionsSuccess(FilterParameters filterParameters, boolean sortingAscending, int offset, int limit, List<Transaction> result) {
                if (!matches(filterParameters, sortingAscending, offset, limit)) {
                    return;
                }
                mProcessTracker.decrementNonCardProcessOngoing();
                // On success the result list is forwarded with a null error; on failure below, a
                // null list is forwarded with the error.
                listener.onCompleted(filterParameters, sortingAscending, offset, limit, result, null);
                mProvider.removeQueryTransactionsListener(this);
            }

            @Override
            public void onQueryTransactionsFailure(FilterParameters filterParameters, boolean sortingAscending, int offset, int limit, MposError e) {
                if (!matches(filterParameters, sortingAscending, offset, limit)) {
                    return;
                }
                mProcessTracker.decrementNonCardProcessOngoing();
                listener.onCompleted(filterParameters, sortingAscending, offset, limit, null, e);
                mProvider.removeQueryTransactionsListener(this);
            }
        });

        mProvider.queryTransactions(filterParameters, sortingAscending, offset, limit);
    }

    /**
     * Both the transaction identifier and the email are checked before counting starts. Only the
     * identifier is used to match the provider's callback, so the first result reported for that
     * transaction completes this call.
     */
    @Override
    public void sendCustomerReceiptForTransaction(final String transactionIdentifier, String email, final SendReceiptListener listener) {
        ParameterValidator.checkNullOrEmpty(Arrays.asList(transactionIdentifier, email), Arrays.asList("transactionIdentifier", "email"));
        mProcessTracker.incrementNonCardProcessOngoing();
        mProvider.addSendCustomerReceiptListener(new SendCustomerReceiptListener() {

            @Override
            public void onCustomerReceiptSendSuccess(String operationIdentifier) {
                // Calling equals on the checked identifier means a null operation identifier
                // simply fails to match.
                if (transactionIdentifier.equals(operationIdentifier)) {
                    mProcessTracker.decrementNonCardProcessOngoing();
                    listener.onCompleted(transactionIdentifier, null);
                    mProvider.removeSendCustomerReceiptListener(this);
                    mProvider.removeSendCustomerReceiptListener(this);
                }
            }

            @Override
            public void onCustomerReceiptSendFailure(String operationIdentifier, MposError exception) {
                if (transactionIdentifier.equals(operationIdentifier)) {
                    mProcessTracker.decrementNonCardProcessOngoing();
                    listener.onCompleted(transactionIdentifier, exception);
                    mProvider.removeSendCustomerReceiptListener(this);
                }
            }
        });
        // As with the other requests, the provider call follows listener registration, so an
        // immediate callback is not lost.
        mProvider.sendCustomerReceiptForTransaction(transactionIdentifier, email);
    }
}
