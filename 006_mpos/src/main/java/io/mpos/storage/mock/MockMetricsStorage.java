/*
 * Keeps backend metrics in an in-memory list in place of persistent MetricsStorage: inserts
 * append, queries return an offset and limit window, and deletes remove a window chosen the same
 * way, each calling its callback synchronously.
 */
package io.mpos.storage.mock;

import io.mpos.offline.storage.MetricsStorage;
import io.mpos.errors.ErrorType;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;

import java.util.ArrayList;
import java.util.List;

public class MockMetricsStorage implements MetricsStorage {

    private final List<BackendMetricsDTO> metrics = new ArrayList<>();

    @Override
    public void insertMetrics(BackendMetricsDTO metric, ResultCallback<Void> callback) {
        Log.i("MockMetricsStorage", "insertMetrics");
        metrics.add(metric);
        callback.onSuccess(null);
    }

    public void insertMetrics(List<BackendMetricsDTO> metrics, ResultCallback<Void> callback) {
        Log.i("MockMetricsStorage", "insertMetrics");
        this.metrics.addAll(metrics);
        callback.onSuccess(null);
    }

    @Override
    public void queryMetrics(int offset, int limit, ResultCallback<List<BackendMetricsDTO>> callback) {
        Log.i("MockMetricsStorage", "queryMetrics");
        // An offset equal to the size, and so any offset on an empty list, fails rather than
        // returning an empty page.
        if (offset < 0 || offset >= metrics.size()) {
            callback.onFailure(new DefaultMposError(ErrorType.TRANSACTION_REFERENCE_NOT_FOUND));
        } else {
            // With 5 metrics, offset 3 and limit 10 give toIndex 3 + min(10, 2) = 5.
            int toIndex = offset + Math.min(limit, metrics.size() - offset);
            callback.onSuccess(metrics.subList(offset, toIndex));
        }
    }

    @Override
    public void deleteMetrics(int offset, int limit, ResultCallback<Void> callback) {
        Log.i("MockMetricsStorage", "deleteMetrics");
        // With 5 metrics, offset 1 and limit 3 remove three entries at index 1; an offset at or
        // past the end removes nothing.
        int toIndex = Math.min(metrics.size(), offset + limit);
        // each removal shifts the following elements down to the same index
        for (int i = offset; i < toIndex; i++) {
            metrics.remove(offset);
        }
        callback.onSuccess(null);
    }

}
