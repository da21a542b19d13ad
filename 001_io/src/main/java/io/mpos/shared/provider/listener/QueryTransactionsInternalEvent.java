/*
 * Delivers the outcome of a transaction query, echoing the request's filter, receipt flag, offset
 * and limit to whichever callback fires.
 */
package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.internal.event.InternalEvent;
import io.mpos.provider.listener.QueryTransactionsListener;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;

import java.util.List;

public class QueryTransactionsInternalEvent extends InternalEvent<QueryTransactionsListener> {

    FilterParameters mFilterParameters;
    boolean mIncludeReceipts;
    int mOffset;
    int mLimit;
    List<Transaction> mTransactions;
    MposError mError;

    /**
     * Success form: the error is null, so dispatch calls the success callback with the list as
     * given, which may itself be null or empty.
     */
    public QueryTransactionsInternalEvent(FilterParameters filterParameters, boolean includeReceipts, int offset, int limit, List<Transaction> transactions) {
        mFilterParameters = filterParameters;
        mIncludeReceipts = includeReceipts;
        mOffset = offset;
        mLimit = limit;
        mTransactions = transactions;
        mError = null;
    }

    /**
     * Failure form: the transaction list stays null. A null error here would route to the success
     * callback with that null list.
     */
    public QueryTransactionsInternalEvent(FilterParameters filterParameters, boolean includeReceipts, int offset, int limit, MposError error) {
        mFilterParameters = filterParameters;
        mIncludeReceipts = includeReceipts;
        mOffset = offset;
        mLimit = limit;
        mTransactions = null;
        mError = error;
    }

    @Override
    public void dispatch(QueryTransactionsListener listener) {
        if (mError == null) {
            listener.onQueryTransactionsSuccess(mFilterParameters, mIncludeReceipts, mOffset, mLimit, mTransactions);
        } else {
            listener.onQueryTransactionsFailure(mFilterParameters, mIncludeReceipts, mOffset, mLimit, mError);
        }
    }
}
