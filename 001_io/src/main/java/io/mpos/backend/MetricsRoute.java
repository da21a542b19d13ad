/*
 * Posts a metrics DTO to the "metrics" path under API version v2.1, naming BackendMetricsDTO as
 * the result type and reporting to the given callback.
 */
package io.mpos.backend;

import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;

public final class MetricsRoute extends MerchantAuthRequest {

    private BackendMetricsDTO metrics;

    public MetricsRoute(DeviceInformation deviceInformation, ProviderEndpoints providerEndpoints, ProviderMode mode, ProviderOptions providerOptions, ResponseCallback callback) {
        super(deviceInformation, providerEndpoints, callback, mode, providerOptions);
        this.path = "metrics";

    }

    @Override
    public final void execute() {
        // The DTO is built at execute time rather than in the constructor, so each call sends a
        // fresh snapshot and replaces the stored one.
        metrics = new DTOConversionHelper().createBackendMetricsDTO();
        postJson(getRequestName(), metrics, BackendMetricsDTO.class);
    }

    @Override
    protected final String apiVersion() {
        return "v2.1";
    }
}
