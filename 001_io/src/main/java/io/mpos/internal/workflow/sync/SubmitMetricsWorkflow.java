/*
 * Uploads stored metrics to the backend in pages of 50, deleting each page once it is sent, and
 * repeats until the store has none left. start moves the work to a background task. queryMetrics,
 * submitMetrics and deleteSubmittedMetrics then call one another through callbacks, with
 * pendingMetrics holding the page in flight. The listener gets null when the store runs empty, or
 * the error that stopped the loop.
 */
package io.mpos.internal.workflow.sync;

import bolts.Continuation;
import bolts.Task;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.internal.processing.TransactionOperations;
import io.mpos.offline.storage.MetricsStorage;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;
import io.mpos.shared.provider.listener.SubmitMetricsBatchListener;

import java.util.List;
import java.util.concurrent.Callable;

public final class SubmitMetricsWorkflow {

    final TransactionOperations backend;
    final MetricsStorage metricsStore;
    final SubmitMetricsBatchListener listener;
    /**
     * Holds the page read by the latest query, or null while a query is running or after it
     * failed; handleFailure relies on this to know whether there is a page to discard.
     */
    List<BackendMetricsDTO> pendingMetrics;

    public SubmitMetricsWorkflow(final TransactionOperations backend,
                                 final MetricsStorage metricsStore,
                                 final SubmitMetricsBatchListener listener) {
        this.backend = backend;
        this.metricsStore = metricsStore;
        this.listener = listener;
    }

    public final void start() {
        // Only exceptions thrown while the background task runs reach the continuation, which
        // turns them into an MposError and routes them to handleFailure.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                queryMetrics();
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

    final void deleteSubmittedMetrics(final ResultCallback<Void> callback) {
        // Deletes from offset 0 with the same count of 50 that queryMetrics reads, so it removes
        // the page just read as long as the store has not changed in between.
        metricsStore.deleteMetrics(0, 50, callback);
    }

    private void handleFailure(final MposError error) {
        // Server unavailability and timeouts keep the page for a later attempt, and so does a failed
        // query, which read no page. Any other error discards the first 50 metrics so they are not
        // sent again. The delete result is ignored, and the listener gets the error either way.
        boolean tryAgain = error.getErrorType() == ErrorType.SERVER_UNAVAILABLE
            || error.getErrorType() == ErrorType.SERVER_TIMEOUT;

        if (!tryAgain && pendingMetrics != null) {
            deleteSubmittedMetrics(new ResultCallback<Void>() {
                @Override
                public void onSuccess(Void data) {

                }

                @Override
                public void onFailure(MposError error) {

                }
            });
        }

        listener.onSubmitMetricsBatchCompleted(error);
    }

    private void queryMetrics() {
        Log.d("SubmitMetricsWorkflow", "queryMetrics");
        // This is cleared before each read so that a failure during this query is not mistaken for
        // a failed send of the previous page.
        pendingMetrics = null;
        this.metricsStore.queryMetrics(0, 50, new ResultCallback<List<BackendMetricsDTO>>() {
            @Override
            public void onSuccess(final List<BackendMetricsDTO> metrics) {
                Log.d("SubmitMetricsWorkflow", new StringBuilder().append("queried ").append(metrics.size()).append(" metrics").toString());
                pendingMetrics = metrics;
                submitMetrics();
            }

            @Override
            public void onFailure(MposError error) {
                // This error type from the store is taken as having nothing left, which ends the
                // loop successfully. Example: 120 stored metrics give pages of 50, 50 and 20, and
                // then this branch.
                if (ErrorType.TRANSACTION_REFERENCE_NOT_FOUND == error.getErrorType()) {
                    Log.d("SubmitMetricsWorkflow", "no more metrics present");
                    notifyCompleted();
                } else {
                    handleFailure(error);
                }
            }
        });
    }

    private void submitMetrics() {
        Log.d("SubmitMetricsWorkflow", "submitMetrics");
        backend.sendMetrics(pendingMetrics, new GenericOperationSuccessFailureListener<TransactionOperations, Void>() {
            @Override
            public void onOperationSuccess(TransactionOperations sender, Void result) {
                deleteSubmittedMetrics(new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void data) {
                        // Querying again from offset 0 picks up the next page, because the sent
                        // one has been removed.
                        queryMetrics();
                    }

                    @Override
                    public void onFailure(final MposError error) {
                        handleFailure(error);
                    }
                });
            }

            @Override
            public void onOperationFailure(TransactionOperations sender, MposError error) {
                handleFailure(error);
            }
        });
    }

    private void notifyCompleted() {
        this.listener.onSubmitMetricsBatchCompleted(null);
    }
}
