/*
 * Posts client metrics as JSON to "metrics" using API version v2.1. The response is mapped to
 * BackendMetricsDTO.
 */
package io.mpos.backend.transaction;

import io.mpos.network.request.BaseTransactionRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;

public class MetricsService extends BaseTransactionRequest {

    BackendMetricsDTO metrics;

    public MetricsService(DeviceInformation deviceInformation, ProviderUrls providerUrls, ProviderMode mode, ProviderOptions options, ResponseCallback callback) {
        super(deviceInformation, providerUrls, callback, mode, options);
        this.path = "metrics";
    }

    @Override
    public void execute() {
        // The metrics DTO is built when execute runs, not when the request is constructed, so each
        // execute sends values current at that moment.
        metrics = new DTOConversionHelper().createBackendMetricsDTO();
        postJson(getUrl(), metrics, BackendMetricsDTO.class);        
    }
    
    @Override
    protected String getApiVersion() {
    	// Overrides the API version for this request only.
    	return "v2.1";
    }
}
