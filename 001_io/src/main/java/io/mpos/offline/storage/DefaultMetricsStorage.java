/*
 * Buffers backend metrics records in a document store, saving each one under a fresh random UUID
 * key, and reads or removes them in fixed batches. Every operation runs on a Bolts background
 * thread and reports through the caller's callback. A StorageException is caught there and
 * translated by toMposError. Any other exception faults the task, and MetricsContinuation reports
 * it as INTERNAL_INCONSISTENCY. Query and delete both pass the fixed range arguments 0 and 50 to
 * the store, so they address the same batch position.
 */
package io.mpos.offline.storage;

import bolts.Continuation;
import bolts.Task;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.internal.persistence.DocumentStore;
import io.mpos.storage.Item;
import io.mpos.storage.ItemList;
import io.mpos.storage.StorageException;
import io.mpos.offline.transaction.UuidHelper;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

public final class DefaultMetricsStorage implements MetricsStorage {

    /**
     * Document channel for metrics records; every method reads or writes through it.
     */
    private final DocumentStore<BackendMetricsDTO> store;
    private final UuidHelper converter;

    public DefaultMetricsStorage(final DocumentStore<BackendMetricsDTO> store) {
        this.store = store;
        this.converter = new UuidHelper();
    }

    @Override
    public void insertMetrics(final BackendMetricsDTO backendMetricsDTO, final ResultCallback<Void> callback) {
        Log.i("MetricsStorage", "insertMetrics");
        // Returns immediately; wrapping, saving and the callback happen on a background thread.
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    Item<BackendMetricsDTO> item = new Item<>(backendMetricsDTO);
                    // A random UUID key gives each insert its own entry, so inserting the same DTO
                    // twice stores two entries.
                    store.save(UUID.randomUUID().toString(), item);
                    callback.onSuccess(null);
                } catch (StorageException e) {
                    Log.d("MetricsStorage","insert failed:" + e.getMessage());
                    // Only a StorageException is reported here; other exceptions fall through to
                    // MetricsContinuation.
                    callback.onFailure(DefaultMetricsStorage.toMposError(DefaultMetricsStorage.this, e));
                }
                return null;
            }
        }).continueWith(new MetricsContinuation<>(callback));
    }

    @Override
    public void queryMetrics(final int offset, final int limit, final ResultCallback<List<BackendMetricsDTO>> callback) {
        // Always reads the first 50 entries; offset and limit are not applied.
        Log.i("MetricsStorage", "queryMetrics-offset:" + 0 + " limit:" + 50);
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    ItemList<BackendMetricsDTO> itemList = store.loadRange(0, 50);
                    // Unwraps each Item into its DTO in the order the store returns them; an empty
                    // range passes an empty list to onSuccess.
                    List<BackendMetricsDTO> items = new ArrayList<>();
                    for (Item<BackendMetricsDTO> item : itemList.getItems()) {
                        items.add(item.getValue());
                    }
                    callback.onSuccess(items);
                } catch (StorageException e) {
                    // Unlike the other methods, this failure path writes no debug log before
                    // calling onFailure.
                    callback.onFailure(DefaultMetricsStorage.toMposError(DefaultMetricsStorage.this, e));
                }
                return null;
            }
        }).continueWith(new MetricsContinuation<>(callback));
    }

    @Override
    public void deleteMetrics(final int offset, final int limit, final ResultCallback<Void> callback) {
        // Always deletes the first 50 entries; offset and limit are not applied.
        Log.i("MetricsStorage", "deleteMetrics-offset:" + 0 + " limit:" + 50);

        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() {
                try {
                    // Uses the same fixed arguments as queryMetrics, so it targets the batch
                    // position that a preceding query read.
                    store.deleteRange(0, 50);
                    callback.onSuccess(null);
                } catch (StorageException e) {
                    Log.d("MetricsStorage","delete failed:" + e.getMessage());
                    callback.onFailure(DefaultMetricsStorage.toMposError(DefaultMetricsStorage.this, e));
                }
                return null;
            }
        }).continueWith(new MetricsContinuation<>(callback));
    }

    /**
     * Maps a storage failure kind to an MposError: DataNotFound becomes
     * TRANSACTION_REFERENCE_NOT_FOUND and InvalidParameter becomes PARAMETER_INVALID, both keeping
     * the message, while the other listed kinds wrap the exception. Example: a deleteRange failing
     * with InvalidParameter reaches the callback as PARAMETER_INVALID.
     */
    private static MposError toMposError(DefaultMetricsStorage store, StorageException error){
        switch (error.getKind()){
            case InternalInconsistency:
            case UnknownError:
            case BadFormat:
            case CannotLockStorage: {
                return new DefaultMposError(error);
            }
            case DataNotFound:{
                return new DefaultMposError(ErrorType.TRANSACTION_REFERENCE_NOT_FOUND, error.getMessage());
            }
            case InvalidParameter:{
                return new DefaultMposError(ErrorType.PARAMETER_INVALID, error.getMessage());
            }

        }
        // Covers any kind the switch does not list by wrapping the exception.
        return new DefaultMposError(error);
    }

    /**
     * Chained after each background task to report exceptions that the task's own catch block did
     * not handle.
     */
    final class MetricsContinuation<T> implements Continuation {

        private ResultCallback<T> callback;

        MetricsContinuation(ResultCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public Object then(Task task) {
            // Normal completion was already reported from inside call(), so only cancelled or
            // faulted tasks produce a failure here.
            if (task.isCancelled() || task.isFaulted()) {
                final DefaultMposError err = new DefaultMposError(ErrorType.INTERNAL_INCONSISTENCY, "Transaction storage error:" + task.getError());
                // Keeps the original exception attached to the error alongside the message text.
                err.add(task.getError());
                callback.onFailure(err);
            }
            return null;
        }
    }
}
