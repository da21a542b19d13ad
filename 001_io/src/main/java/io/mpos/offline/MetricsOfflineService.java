/*
 * Builds a metrics record with DTOConversionHelper, writes it to MetricsStorage and passes the
 * storage result on to the caller's callback. Success carries no value, so the callback only
 * learns whether storing finished or failed with an MposError.
 */
package io.mpos.offline;

import io.mpos.errors.MposError;
import io.mpos.internal.callback.ResultCallback;
import io.mpos.offline.storage.MetricsStorage;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;

public final class MetricsOfflineService {
    private final MetricsStorage service;

    final ResultCallback<Void> callback;

    public MetricsOfflineService(MetricsStorage service, ResultCallback<Void> callback) {
        this.service = service;
        this.callback = callback;
    }

    public final void execute() {
        DTOConversionHelper helper = new DTOConversionHelper();
        // The DTO comes from the helper alone, with no input from this service, and each execute
        // makes one insertMetrics call with a newly built DTO.
        BackendMetricsDTO backendMetricsDTO = helper.createBackendMetricsDTO();

        service.insertMetrics(backendMetricsDTO, new ResultCallback<Void>() {
            @Override
            public final void onSuccess(final Void result) {
                Log.i("MetricsOfflineService", "metrics stored");
                callback.onSuccess(null);
            }

            @Override
            public final void onFailure(final MposError error) {
                Log.d("MetricsOfflineService", "storing metrics failed" + error);
                callback.onFailure(error);
            }
        });
    }
}
