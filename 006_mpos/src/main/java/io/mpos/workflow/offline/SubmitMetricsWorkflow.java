/*
 * Uploads stored metrics to the backend in batches and removes each accepted batch from storage.
 * submit runs queryMetrics on a background task, and each later step starts from the previous
 * step's callback. The loop is: query a page of up to 10, upload it, delete that page, then query
 * again, until storage reports TRANSACTION_REFERENCE_NOT_FOUND. The listener is told of completion
 * with a null error when storage runs empty, or with the error that stopped the loop.
 */
package io.mpos.workflow.offline;

import bolts.Continuation;
import bolts.Task;

import io.mpos.offline.storage.MetricsStorage;
import io.mpos.core.TransactionService;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.shared.accessories.modules.listener.GenericOperationSuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;
import io.mpos.shared.provider.listener.SubmitMetricsBatchListener;

import java.util.List;
import java.util.concurrent.Callable;

public class SubmitMetricsWorkflow {

    private final TransactionService backendService;
    private final MetricsStorage metricsService;
    private final SubmitMetricsBatchListener listener;

    /**
     * Holds the batch currently being uploaded. handleError reads a null value here as meaning no
     * batch was read, so there is nothing to delete.
     */
    private List<BackendMetricsDTO> metrics;

    public SubmitMetricsWorkflow(TransactionService backendService, MetricsStorage metricsService, SubmitMetricsBatchListener listener) {
        this.backendService = backendService;
        this.metricsService = metricsService;
        this.listener = listener;
    }

    public void submit() {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                queryMetrics();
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

    private void queryMetrics() {
        Log.d("SubmitMetricsWorkflow", "queryMetrics");

        int page = 0;
        int pageSize = 10;
        // Cleared before each query so that, if the query fails, handleError does not treat an
        // earlier batch as still pending and delete it.
        metrics = null;

        metricsService.queryMetrics(page, pageSize, new ResultCallback<List<BackendMetricsDTO>>() {
            @Override
            public void onSuccess(List<BackendMetricsDTO> metrics) {
                handleMetrics(metrics);
            }

            @Override
            public void onFailure(MposError mposError) {
                // Storage reports an empty store as this error type, which is the normal end of
                // the loop rather than a failure.
                if (ErrorType.TRANSACTION_REFERENCE_NOT_FOUND == mposError.getErrorType()) {
                    Log.d("SubmitMetricsWorkflow", "no more metrics present");
                    notifyCompleted();
                    return;
                }

                handleError(mposError);
            }

            private void handleMetrics(List<BackendMetricsDTO> metrics) {
                Log.d("SubmitMetricsWorkflow", "queried " + metrics.size() + " metrics");
                // Stored on the workflow so that submitMetrics can upload the batch and
                // handleError can see it.
                SubmitMetricsWorkflow.this.metrics = metrics;
                submitMetrics();
            }
        });
    }

    private void submitMetrics() {
        Log.d("SubmitMetricsWorkflow", "submitMetrics");

        backendService.uploadMetrics(metrics, new GenericOperationSuccessFailureListener<TransactionService, Void>() {
            @Override
            public void onOperationSuccess(TransactionService service, Void value) {
                // The uploaded batch is deleted using page 0 and size 10, the same values used to
                // query it, before the next page is read; a failed delete ends the loop through
                // handleError.
                deleteMetrics(new ResultCallback<Void>() {
                    @Override
                    public void onSuccess(Void value) {
                        queryMetrics();
                    }

                    @Override
                    public void onFailure(MposError error) {
                        handleError(error);
                    }
                });
            }

            @Override
            public void onOperationFailure(TransactionService service, MposError error) {
                handleError(error);
            }
        });

    }

    private void notifyCompleted() {
        listener.onSubmitMetricsBatchCompleted(null);
    }

    private void handleError(MposError error) {
        // Metrics are kept for a retry when no batch was read, or when the server was unavailable or timed out.
        if (metrics != null && !isRetryable(error.getErrorType())) {
            // For a non-retryable error after a batch was read, that batch is dropped from
            // storage; the delete's outcome is ignored either way.
            deleteMetrics(new ResultCallback<Void>() {
                @Override public void onSuccess(Void value) {
                }

                @Override public void onFailure(MposError error) {
                }
            });
        }

        listener.onSubmitMetricsBatchCompleted(error);
    }

    private boolean isRetryable(ErrorType type) {
        // Only these two error types count as retryable; every other type causes a read batch to
        // be discarded.
        return type == ErrorType.SERVER_UNAVAILABLE || type == ErrorType.SERVER_TIMEOUT;
    }

    private void deleteMetrics(ResultCallback<Void> callback) {
        int page = 0;
        int size = 10;

        metricsService.deleteMetrics(page, size, callback);
    }
}
