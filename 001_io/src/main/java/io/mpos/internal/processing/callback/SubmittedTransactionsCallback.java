/*
 * Receives the SubmittedTransaction list for a submitted-transactions query, or an MposError.
 */
package io.mpos.internal.processing.callback;

import io.mpos.errors.MposError;
import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.List;

public interface SubmittedTransactionsCallback {
    void success(List<SubmittedTransaction> submittedTransactions);
    void failure(MposError error);
}
