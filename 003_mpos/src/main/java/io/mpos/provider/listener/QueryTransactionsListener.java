/*
 * Reports one page of a transaction query: both callbacks carry the filters, the inLoop flag, the
 * limit and the offset, so the listener can tell which page succeeded or failed.
 */
package io.mpos.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;

import java.util.List;

/**
 * Callbacks for a paged transaction query.
 */
public interface QueryTransactionsListener extends MposListener{
    void onQueryTransactionsSuccess(io.mpos.transactionprovider.FilterParameters filters, boolean inLoop,
                                    int limit, int offset, List<Transaction> transactions);
    void onQueryTransactionsFailure(io.mpos.transactionprovider.FilterParameters filters, boolean inLoop,
                                    int limit, int offset, MposError error);
}
