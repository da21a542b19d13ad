/*
 * Fetches the merchant's offline configuration tokens with a get call, sending no body and parsing
 * the reply as BackendOfflineConfigurationResponseDTO. It does not override getApiVersion.
 */
package io.mpos.internal.network.backend.http.requests;

import io.mpos.core.network.EndpointProvider;
import io.mpos.network.http.AuthenticatedJsonRequest;
import io.mpos.network.http.RequestCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendOfflineConfigurationResponseDTO;

import java.util.Locale;

public class OfflineConfigurationRequest extends AuthenticatedJsonRequest {

    public OfflineConfigurationRequest(Locale locale, DeviceInformation deviceInformation, EndpointProvider endpointProvider, ProviderOptions providerOptions, RequestCallback requestCallback) {
        super(deviceInformation, endpointProvider, requestCallback, providerOptions.getProviderMode(), providerOptions);

        // The four segments are joined with no separators added, so merchant "m1" gives
        // "merchants/m1/configurations/offline/tokens".
        this.path = "merchants/" + providerOptions.getMerchantIdentifier() + "/configurations" + "/offline" + "/tokens";
    }

    @Override
    public void execute() {
        get(getUrl(), BackendOfflineConfigurationResponseDTO.class);
    }
}
