/*
 * Submits stored offline transactions to the backend in pages of 50 under one batch id, gathering
 * the backend's per-transaction results and deleting each page after it is accepted. start runs
 * queryTransactions on a background task. From there queryTransactions, submitTransactions and
 * deleteSubmittedTransactions chain through callbacks until the store reports nothing left or an
 * error occurs. The listener receives all results gathered so far, with a null error on completion
 * or the stopping error otherwise.
 */
package io.mpos.internal.workflow.sync;

import bolts.Continuation;
import bolts.Task;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.internal.processing.callback.SubmittedTransactionsCallback;
import io.mpos.offline.process.SubmittedTransactionMapper;
import io.mpos.offline.storage.TransactionStorage;
import io.mpos.offline.transaction.UuidHelper;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.provider.listener.SubmitTransactionsBatchListener;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public final class SubmitTransactionsWorkflow {

    final TransactionOperations backend;
    final TransactionStorage transactionStore;
    final SubmitTransactionsBatchListener listener;
    /**
     * One random id is made at construction and sent with every page, so all pages of a run share
     * a batch id; a new workflow gets a new id.
     */
    final String batchId;
    /**
     * This is the current page, kept so that a malformed-batch failure can still report its
     * entries.
     */
    List<Transaction> transactions;
    /**
     * Collects results across all pages; the shown code never clears it, so one instance keeps
     * adding everything it has submitted.
     */
    List<SubmittedTransaction> submittedTransactions = new ArrayList<>();

    public SubmitTransactionsWorkflow(TransactionOperations backend, TransactionStorage transactionStore, SubmitTransactionsBatchListener listener) {
        this.backend = backend;
        this.transactionStore = transactionStore;
        this.listener = listener;
        new UuidHelper();
        this.batchId = UUID.randomUUID().toString();
    }

    public final void start() {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                queryTransactions();
                return null;
            }
        }).continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(Task<Object> task) {
                if (task.isCancelled() || task.isFaulted()) {
                    final MposError error = new DefaultMposError(task.getError());
                    handleFailure(error);
                }

                return null;
            }
        });
    }

    final void deleteSubmittedTransactions(final ResultCallback<Void> callback) {
        transactionStore.deleteTransactions(0, 50, callback);
    }

    private void handleFailure(final MposError error) {
        // A malformed batch is not sent again. The current page is mapped to submitted-transaction
        // entries, removed from the store with the delete outcome ignored, and added to the
        // results so the listener sees them. Other errors leave the page stored.
        if (error.getErrorType() == ErrorType.SERVER_OFFLINE_BATCH_MALFORMED) {
            final SubmittedTransactionMapper submittedTransactionMapper = new SubmittedTransactionMapper(transactions);
            final List<SubmittedTransaction> malformedTransactions = submittedTransactionMapper.toSubmittedTransactions();

            deleteSubmittedTransactions(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void data) {
                }

                @Override
                public void onFailure(MposError error) {
                }
            });
            submittedTransactions.addAll(malformedTransactions);
        }

        listener.onSubmitTransactionsBatchCompleted(submittedTransactions, error);
    }

    private void queryTransactions() {
        Log.d("SubmitTxWorkflow", "queryTransactions");
        // Always reads offset 0 with a count of 50; the page just deleted is gone, so each read
        // returns the next unsent transactions.
        this.transactionStore.queryTransactions(0, 50, true, new ResultCallback<List<Transaction>>() {
            @Override
            public void onSuccess(final List<Transaction> transactions) {
                Log.d("SubmitTxWorkflow", new StringBuilder().append("queried ").append(transactions.size()).append(" transactions").toString());
                SubmitTransactionsWorkflow.this.transactions = transactions;
                submitTransactions();
            }

            @Override
            public void onFailure(MposError error) {
                // This error type is taken as an empty store, ending the run with all gathered
                // results and no error.
                if (ErrorType.TRANSACTION_REFERENCE_NOT_FOUND == error.getErrorType()) {
                    Log.d("SubmitTxWorkflow", "no more transaction present");
                    notifyCompleted();
                } else {
                    handleFailure(error);
                }
            }
        });
    }

    private void submitTransactions() {
        Log.d("SubmitTxWorkflow", "submitTransactions");
        backend.fetchSubmittedTransactions(batchId, transactions, new SubmittedTransactionsCallback() {
            @Override
            public void success(List<SubmittedTransaction> submittedTransactions) {
                Log.d("SubmitTxWorkflow", new StringBuilder().append("submitted ").append(submittedTransactions.size()).append(" transactions").toString());
                // Results are appended before the delete, so they reach the listener even if the
                // delete fails. Example: pages of 50 and 10 yield 60 results if the backend
                // returns one per transaction.
                SubmitTransactionsWorkflow.this.submittedTransactions.addAll(submittedTransactions);

                deleteSubmittedTransactions(new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        queryTransactions();
                    }

                    @Override
                    public void onFailure(final MposError error) {
                        handleFailure(error);
                    }
                });
            }

            @Override
            public void failure(MposError error) {
                Log.d("SubmitTxWorkflow", new StringBuilder().append("submission failure: ").append(error).toString());
                handleFailure(error);
            }
        });
    }

    private void notifyCompleted() {
        this.listener.onSubmitTransactionsBatchCompleted(this.submittedTransactions, null);
    }
}
