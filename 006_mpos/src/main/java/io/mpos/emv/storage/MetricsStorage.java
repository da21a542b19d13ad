/*
 * Persists BackendMetricsDTO records in a RecordStore and reads or removes them in offset and
 * limit windows. Every call runs on a bolts background task and answers once through its
 * ResultCallback from that thread. toMposError maps StorageException results to MposError.
 */
package io.mpos.emv.storage;

import bolts.Task;

import io.mpos.internal.callback.ResultCallback;
import io.mpos.emv.network.sydatra.backend.metrics.keys.MetricsKeys;
import io.mpos.network.sydatra.support.FailureContinuation;
import io.mpos.emv.persistence.Record;
import io.mpos.emv.persistence.RecordStore;
import io.mpos.emv.persistence.StorageException;
import io.mpos.emv.persistence.StorageResult;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MetricsStorage implements io.mpos.offline.storage.MetricsStorage {

    private final RecordStore<BackendMetricsDTO> database;
    private final MetricsKeys metricsKeys;

    public MetricsStorage(RecordStore<BackendMetricsDTO> database) {
        this.database = database;
        // MetricsKeys supplies the record key for each insert, so callers never pass one.
        this.metricsKeys = new MetricsKeys();
    }

    @Override
    public void insertMetrics(final BackendMetricsDTO metrics, final ResultCallback<Void> callback) {
        Log.i("MetricsStorage", "insertMetrics");
        // Bolts runs the continuation after the task ends, whether it returned or threw, so
        // exceptions other than StorageException still reach it with the same callback.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    Record<BackendMetricsDTO> record = new Record<>(metrics);
                    // The key is taken from metricsKeys on every call rather than from the caller.
                    database.insert(metricsKeys.getKey(), record);
                    callback.onSuccess(null);
                } catch (StorageException e) {
                    Log.d("MetricsStorage", "insert failed:" + e.getMessage());
                    MposError error = toMposError(e);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(FailureContinuation.<Void>forCallback("Insert metrics", callback));
    }

    @Override
    public void queryMetrics(final int offset, final int limit, final ResultCallback<List<BackendMetricsDTO>> callback) {
        Log.i("MetricsStorage", "queryMetrics-offset:" + offset + " limit:" + limit);
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // offset and limit go to the store without checks here; an INVALID_PARAMETER
                    // result from the store becomes PARAMETER_INVALID.
                    StorageResult<BackendMetricsDTO> result = database.query(offset, limit);
                    List<BackendMetricsDTO> metrics = new ArrayList<>();
                    // Records are unwrapped in the order the store returns them; if the store
                    // returns none, the callback receives an empty list.
                    for (Record<BackendMetricsDTO> record : result.getRecords()) {
                        metrics.add(record.getValue());
                    }
                    callback.onSuccess(metrics);
                } catch (StorageException e) {
                    MposError error = toMposError(e);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(FailureContinuation.<Void>forCallback("Query metrics", callback));
    }

    @Override
    public void deleteMetrics(final int offset, final int limit, final ResultCallback<Void> callback) {
        Log.i("MetricsStorage", "deleteMetrics-offset:" + offset + " limit:" + limit);
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Takes the same offset and limit pair as queryMetrics and passes it to the
                    // store's range delete.
                    database.deleteRange(offset, limit);
                    callback.onSuccess(null);
                } catch (StorageException e) {
                    Log.d("MetricsStorage", "delete failed:" + e.getMessage());
                    MposError error = toMposError(e);
                    callback.onFailure(error);
                }
                return null;
            }
        }).continueWith(FailureContinuation.<Void>forCallback("Delete metrics", callback));
    }

    /**
     * Only INVALID_PARAMETER and NOT_FOUND get specific error types, and NOT_FOUND is reported as
     * TRANSACTION_REFERENCE_NOT_FOUND. All other results wrap the exception in a DefaultMposError.
     */
    private MposError toMposError(StorageException e) {
        switch (e.getResult()) {
            case INVALID_PARAMETER:
                return new DefaultMposError(ErrorType.PARAMETER_INVALID, e.getMessage());
            case NOT_FOUND:
                return new DefaultMposError(ErrorType.TRANSACTION_REFERENCE_NOT_FOUND, e.getMessage());
            case INSERT_FAILED:
            case READ_FAILED:
            case UPDATE_FAILED:
            case DELETE_FAILED:
            default:
                return new DefaultMposError(e);
        }
    }
}
