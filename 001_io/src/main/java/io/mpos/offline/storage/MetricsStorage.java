/*
 * Asynchronous insert, read and delete of stored backend metrics records, with results delivered
 * through callbacks; reads and deletes take offset and limit arguments.
 */
package io.mpos.offline.storage;

import io.mpos.internal.callback.ResultCallback;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;

import java.util.List;

public interface MetricsStorage {
    void insertMetrics(BackendMetricsDTO backendMetricsDTO, ResultCallback<Void> callback);
    void queryMetrics(int offset, int limit, ResultCallback<List<BackendMetricsDTO>> callback);
    void deleteMetrics(int offset, int limit, ResultCallback<Void> callback);
}
