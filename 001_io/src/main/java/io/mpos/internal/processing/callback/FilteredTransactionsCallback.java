/*
 * Receives one page of filtered transactions or an MposError. Both outcomes repeat the filter,
 * sort flag, offset and count the request was made with.
 */
package io.mpos.internal.processing.callback;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.FilterParameters;
import io.mpos.transactions.Transaction;

import java.util.List;

public interface FilteredTransactionsCallback {
    void success(FilterParameters parameters, boolean sort, int offset, int count, List<Transaction> transactionIdentifiers);

    void failure(FilterParameters parameters, boolean sort, int offset, int count, MposError error);

}
