package io.mpos.transactionprovider.offline;

import io.mpos.errors.MposError;
import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.List;

/**
 * The outcome of submitting the stored offline transactions, split by result.
 */
public interface SubmitTransactionsBatchProcessDetails {

    List<SubmittedTransaction> getAllTransactions();

    List<SubmittedTransaction> getSuccessfulTransactions();

    List<SubmittedTransaction> getFailedTransactions();

    List<SubmittedTransaction> getTransactionsPendingManualReview();

    MposError getError();
}
