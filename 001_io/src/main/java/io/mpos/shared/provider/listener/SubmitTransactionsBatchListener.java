package io.mpos.shared.provider.listener;

import io.mpos.errors.MposError;
import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.List;

/**
 * The outcome of submitting the stored offline transactions to the backend.
 */
public interface SubmitTransactionsBatchListener {

    /**
     * @param submittedTransactions the transactions submitted so far
     * @param error the error that ended the submission, or null
     */
    void onSubmitTransactionsBatchCompleted(List<SubmittedTransaction> submittedTransactions, MposError error);
}
