/*
 * Fetches a merchant's offline token configuration with a GET and reads the reply as
 * BackendOfflineConfigurationResponseDTO. Both the merchant identifier in the path and the
 * provider mode come from the given provider options.
 */
package io.mpos.backend;

import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.offline.dto.BackendOfflineConfigurationResponseDTO;

public final class OfflineConfigurationRoute extends MerchantAuthRequest {

    public OfflineConfigurationRoute(DeviceInformation deviceInformation, ProviderEndpoints providerEndpoints, ProviderOptions providerOptions, ResponseCallback callback) {
        super(deviceInformation, providerEndpoints, callback, providerOptions.getProviderMode(), providerOptions);
        this.path = "merchants/" + providerOptions.getMerchantIdentifier() + "/configurations/offline/tokens";
    }

    @Override
    public final void execute() {
        getJson(getRequestName(), BackendOfflineConfigurationResponseDTO.class);
    }
}
