/*
 * Uploads stored offline transactions to the backend in batches and collects the per-transaction
 * results the server returns. submit runs queryTransactions on a background task, and each later
 * step starts from the previous callback. The loop is: query a page of up to 10, sync it under one
 * request id, add the results, delete that page and query again, until storage reports
 * TRANSACTION_REFERENCE_NOT_FOUND. The listener then gets all accumulated results, with a null
 * error at the normal end or with the error that stopped the loop.
 */
package io.mpos.workflow.offline;

import bolts.Continuation;
import bolts.Task;

import io.mpos.offline.storage.TransactionStorage;
import io.mpos.core.TransactionService;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.emv.network.sydatra.backend.metrics.keys.MetricsKeys;
import io.mpos.offline.process.SubmittedTransactionMapper;
import io.mpos.provider.service.callback.SyncCallback;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.listener.SubmitTransactionsBatchListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class SubmitTransactionsWorkflow {

    private final TransactionService backendService;
    private final TransactionStorage transactionRepository;
    /**
     * Holds the batch last read from storage; handleError maps it to results when the server
     * rejects a batch as malformed.
     */
    private List<Transaction> transactions;
    private final SubmitTransactionsBatchListener listener;

    private final String requestId;
    /**
     * Accumulates results across all batches and is only ever appended to, so the listener
     * receives every result gathered during this run.
     */
    private List<SubmittedTransaction> submittedTransactions = new ArrayList<>();

    public SubmitTransactionsWorkflow(TransactionService backendService, TransactionStorage transactionRepository, SubmitTransactionsBatchListener listener) {
        this.backendService = backendService;
        this.transactionRepository = transactionRepository;
        this.listener = listener;
        // The id is created once per workflow, so every batch synced by this instance carries the
        // same request id.
        this.requestId = new MetricsKeys().getRequestId();
    }

    public void submit() {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                queryTransactions();
                return null;
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                // Only exceptions thrown inside the background call reach this point; failures
                // reported through callbacks go to handleError directly.
                if (task.isCancelled() || task.isFaulted()) {
                    DefaultMposError error = new DefaultMposError(task.getError());
                    handleError(error);
                }

                return null;
            }
        });
    }

    private void queryTransactions() {
        Log.d("SubmitTxWorkflow", "queryTransactions");

        int page = 0;
        int pageSize = 10;

        // Page 0 is read every time; the loop only moves forward because each synced batch is
        // deleted before the next query.
        transactionRepository.queryTransactions(page, pageSize, true, new ResultCallback<List<Transaction>>() {
            @Override public void onSuccess(List<Transaction> transactions) {
                handleTransactions(transactions);
            }

            @Override public void onFailure(MposError mposError) {
                // Storage reports an empty store as this error type, which is the normal end of
                // the loop, and the listener gets the results gathered so far.
                if (ErrorType.TRANSACTION_REFERENCE_NOT_FOUND == mposError.getErrorType()) {
                    Log.d("SubmitTxWorkflow", "no more transaction present");
                    notifyCompleted();
                    return;
                }

                handleError(mposError);
            }

            private void handleTransactions(List<Transaction> transactions) {
                Log.d("SubmitTxWorkflow", "queried " + transactions.size() + " transactions");

                SubmitTransactionsWorkflow.this.transactions = transactions;
                submitTransactions();
            }
        });
    }

    private void submitTransactions() {
        Log.d("SubmitTxWorkflow", "submitTransactions");

        backendService.syncTransactions(requestId, transactions, new SyncCallback() {
            @Override public void success(List<SubmittedTransaction> submittedTransactions) {
                Log.d("SubmitTxWorkflow", "submitted " + submittedTransactions.size() + " transactions");

                // Results are added before the delete, so they still reach the listener if the
                // delete then fails.
                SubmitTransactionsWorkflow.this.submittedTransactions.addAll(submittedTransactions);

                // Deletes using the same page 0 and size 10 that were used for the query, then
                // loops back to read the next batch.
                deleteTransactions(new ResultCallback<Void>() {
                    @Override public void onSuccess(Void value) {
                        queryTransactions();
                    }

                    @Override public void onFailure(MposError error) {
                        handleError(error);
                    }
                });
            }

            @Override public void failure(MposError mposError) {
                Log.d("SubmitTxWorkflow", ("submission failure: " + mposError));
                handleError(mposError);
            }
        });
    }

    private void deleteTransactions(ResultCallback<Void> callback) {
        int page = 0;
        int size = 10;

        transactionRepository.deleteTransactions(page, size, callback);
    }

    private void notifyCompleted() {
        listener.onSubmitTransactionsBatchCompleted(submittedTransactions, null);
    }

    private void handleError(MposError error) {
        // A malformed batch is not retried. It is deleted from storage, with the delete's outcome
        // ignored, and results built from its transactions by SubmittedTransactionMapper are added
        // so the listener also receives them.
        if (error.getErrorType() == ErrorType.SERVER_OFFLINE_BATCH_MALFORMED) {
            List<SubmittedTransaction> malformedTransactions = new SubmittedTransactionMapper(transactions).toSubmittedTransactions();
            deleteTransactions(new ResultCallback<Void>() {
                @Override public void onSuccess(Void value) {
                }

                @Override public void onFailure(MposError error) {
                }
            });
            submittedTransactions.addAll(malformedTransactions);
        }

        // Any other error leaves the current batch in storage, and the listener gets the results
        // gathered so far together with that error.
        listener.onSubmitTransactionsBatchCompleted(submittedTransactions, error);
    }
}
