/*
 * Metrics storage that keeps nothing. Insert and delete only log and report success, and each
 * query succeeds with an empty list. Every callback runs on the calling thread before the method
 * returns.
 */
package io.mpos.mock.storage;

import io.mpos.internal.callback.ResultCallback;
import io.mpos.offline.storage.MetricsStorage;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;

import java.util.ArrayList;
import java.util.List;

public final class MockMetricsStorage implements MetricsStorage {

    @Override
    public final void insertMetrics(BackendMetricsDTO dto, ResultCallback<Void> callback){
        Log.i("MockMetricsStorage", "insertMetrics");
        callback.onSuccess(null);
    }

    @Override
    public final void queryMetrics(int limit,
                                   int offset,
                                   ResultCallback<List<BackendMetricsDTO>> callback) {
        Log.i("MockMetricsStorage", "queryMetrics");
        // Limit and offset are ignored, and a new empty list is created on each call.
        callback.onSuccess(new ArrayList<BackendMetricsDTO>());
    }

    @Override
    public final void deleteMetrics(int limit,
                                    int offset,
                                    ResultCallback<Void> callback) {
        Log.i("MockMetricsStorage", "deleteMetrics");
        callback.onSuccess(null);
    }

}
