package io.mpos.transactionprovider;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

import java.util.List;

/**
 * Hears the result of a transaction query, with the query's filter and paging: the transactions,
 * or the error.
 */
public interface QueryTransactionsListener {

    void onCompleted(FilterParameters filterParameters, boolean sortingAscending, int offset, int limit,
                     List<Transaction> transactions, MposError error);
}
