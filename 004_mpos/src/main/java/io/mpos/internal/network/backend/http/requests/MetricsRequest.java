/*
 * Posts a metrics snapshot to the "metrics" path under API version v2.1.
 */
package io.mpos.internal.network.backend.http.requests;

import io.mpos.core.network.EndpointProvider;
import io.mpos.network.http.AuthenticatedJsonRequest;
import io.mpos.network.http.RequestCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendMetricsDTO;

public class MetricsRequest extends AuthenticatedJsonRequest {

    BackendMetricsDTO metrics;

    public MetricsRequest(DeviceInformation deviceInformation, EndpointProvider endpointProvider, ProviderMode providerMode, ProviderOptions providerOptions, RequestCallback requestCallback) {
        super(deviceInformation, endpointProvider, requestCallback, providerMode, providerOptions);

        this.path = "metrics";
    }

    @Override
    public void execute() {

        // The DTO is created at execute time, not in the constructor, so each call sends the
        // metrics as they stand then and overwrites the field. The same class is also given as the
        // expected response type.
        this.metrics = new DTOConversionHelper().createBackendMetricsDTO();

        post(getUrl(), metrics, BackendMetricsDTO.class);
    }

    @Override
    protected String getApiVersion() {
        return "v2.1";
    }
}
