/*
 * Sends a batch of backend metrics records as one JSON POST to the metricsBatches path,
 * authenticated through the merchant request base class. The constructor only stores the list and
 * sets the path, and execute wraps the list in a submit DTO and posts it.
 */
package io.mpos.backend;

import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendSubmitMetricsRequestDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;

import java.util.List;

/**
 * POST metrics batch data to /metricsBatches
 */
public final class MetricsBatchSubmitRequest extends MerchantAuthRequest {

    private List<BackendMetricsDTO> metrics;


    public MetricsBatchSubmitRequest(final List<BackendMetricsDTO> metrics, final DeviceInformation deviceInformation, final ProviderEndpoints endpoints,
                                     final ProviderOptions providerOptions, final ResponseCallback callback) {
        super(deviceInformation, endpoints, callback, providerOptions.getProviderMode(), providerOptions);
        this.metrics = metrics;
        this.path = "metricsBatches";
    }

    @Override
    protected final String apiVersion() {
        // Overrides the base API version for this endpoint only.
        return "v2.1";
    }

    @Override
    public final void execute() {

        // The DTO is built at execute time, so any changes made to the stored list before execute
        // runs are included in what is sent.
        final BackendSubmitMetricsRequestDTO metricDto = new BackendSubmitMetricsRequestDTO();
        metricDto.setMetrics(metrics);

        postJson(getRequestName(), metricDto, BackendSubmitMetricsRequestDTO.class);
    }
}
