/*
 * Uploads a batch of already collected metrics DTOs to the "metricsBatches" path under API version
 * v2.1. The constructor keeps the list by reference, and each execute wraps it in a new
 * BackendSubmitMetricsRequestDTO, so the body reflects the list's contents at send time. The
 * request DTO class is also given as the expected response type.
 */
package io.mpos.internal.network.backend.http.requests;

import io.mpos.core.network.EndpointProvider;
import io.mpos.network.http.AuthenticatedJsonRequest;
import io.mpos.network.http.RequestCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendSubmitMetricsRequestDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;

import java.util.List;

public class SubmitMetricsBatchRequest extends AuthenticatedJsonRequest {

    private List<BackendMetricsDTO> metrics;

    public SubmitMetricsBatchRequest(List<BackendMetricsDTO> metrics, DeviceInformation deviceInformation, EndpointProvider endpointProvider, ProviderOptions providerOptions, RequestCallback requestCallback) {
        super(deviceInformation, endpointProvider, requestCallback, providerOptions.getProviderMode(), providerOptions);

        this.metrics = metrics;

        this.path = "metricsBatches";
    }

    @Override
    public void execute() {
        BackendSubmitMetricsRequestDTO requestDTO = new BackendSubmitMetricsRequestDTO();
        requestDTO.setMetrics(metrics);

        post(getUrl(), requestDTO, BackendSubmitMetricsRequestDTO.class);
    }

    @Override
    protected String getApiVersion() {
        return "v2.1";
    }
}
