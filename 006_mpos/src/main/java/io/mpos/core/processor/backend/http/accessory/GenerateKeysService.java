/*
 * Posts the caller-built key payload to the reader's keys endpoint and parses the reply as a
 * BackendGenerateKeysAccessoryServiceResponseDTO. Unlike the other accessory services here, it
 * returns API_VERSION_V2_1 from getApiVersion instead of the inherited value.
 */
package io.mpos.core.processor.backend.http.accessory;

import io.mpos.core.EnvironmentUrls;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.network.http.MerchantAuthService;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendGenerateKeysAccessoryServiceResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendGenerateKeysAccessoryServicePayloadDTO;


/**
 * Sends the accessory's key material and receives the keys the backend generates for it: POST v2.1
 * readers/&lt;id&gt;/keys.
 */
public class GenerateKeysService extends MerchantAuthService {

    private final BackendGenerateKeysAccessoryServicePayloadDTO payload;

    public GenerateKeysService(DeviceInformation deviceInformation, EnvironmentUrls environmentUrls, ProviderOptions providerOptions, String accessoryIdentifier, BackendGenerateKeysAccessoryServicePayloadDTO payload) {
        super(deviceInformation, environmentUrls, providerOptions);
        this.accessoryIdentifier = accessoryIdentifier;
        setEndPoint("readers/" + accessoryIdentifier + "/keys");
        // Kept exactly as given rather than assembled from parts, as the authentication services
        // do, so the caller decides its whole content.
        this.payload = payload;
    }

    public void execute(HttpServiceListener<BackendGenerateKeysAccessoryServiceResponseDTO> listener) {
        this.httpServiceListener = listener;
        postJson(createServiceUrl(), payload, BackendGenerateKeysAccessoryServiceResponseDTO.class);
    }

    /**
     * Only this service changes the version; the other accessory services here keep the base
     * class's value.
     */
    @Override
    protected String getApiVersion() {
        return API_VERSION_V2_1;
    }
}
