/*
 * Builds and sends one authenticated GET for a single accessory's keys, on top of the merchant
 * base service. The constructor fixes the accessory-specific endpoint once. execute then stores
 * the listener and issues the request, which is answered with the keys DTO.
 */
package io.mpos.core.processor.backend.http.accessory;

import io.mpos.core.EnvironmentUrls;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.network.http.MerchantAuthService;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendGetKeysAccessoryServiceResponseDTO;


/**
 * Fetches the keys the backend holds for a whitelisted accessory: GET v2.1 readers/&lt;id&gt;/keys.
 */
public class GetKeysService extends MerchantAuthService {

    public GetKeysService(DeviceInformation deviceInformation, EnvironmentUrls environmentUrls, ProviderOptions providerOptions, String accessoryIdentifier) {
        super(deviceInformation, environmentUrls, providerOptions);
        this.accessoryIdentifier = accessoryIdentifier;
        // The identifier is concatenated as given, so a null identifier yields the path segment
        // "null".
        setEndPoint("readers/" + accessoryIdentifier + "/keys");
    }

    public void execute(HttpServiceListener<BackendGetKeysAccessoryServiceResponseDTO> listener) {
        // The listener goes into the inherited field rather than being passed to getJson, so it
        // has to be assigned before the request starts.
        this.httpServiceListener = listener;
        getJson(createServiceUrl(), BackendGetKeysAccessoryServiceResponseDTO.class);
    }

    /**
     * This override makes the request address API version 2.1.
     */
    @Override
    protected String getApiVersion() {
        return API_VERSION_V2_1;
    }
}
