/*
 * Opens the authentication exchange for one accessory with a single POST that carries no payload.
 * The constructor fixes the accessory-specific endpoint. execute stores the listener, posts, and
 * hands on the answer parsed as a status DTO.
 */
package io.mpos.core.processor.backend.http.accessory;

import io.mpos.core.EnvironmentUrls;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.network.http.MerchantAuthService;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDataStatusResponseDTO;


/**
 * Starts the accessory authentication; the backend answers with its server random: POST
 * readers/verifone/&lt;id&gt;/authentication/serverRandom.
 */
public class StartAuthenticationService extends MerchantAuthService {

    public StartAuthenticationService(DeviceInformation deviceInformation, EnvironmentUrls environmentUrls, ProviderOptions providerOptions, String accessoryIdentifier) {
        super(deviceInformation, environmentUrls, providerOptions);
        this.accessoryIdentifier = accessoryIdentifier;
        setEndPoint("readers/verifone/" + accessoryIdentifier + "/authentication/serverRandom");
    }

    public void execute(HttpServiceListener<BackendDataStatusResponseDTO> listener) {
        this.httpServiceListener = listener;
        // The payload argument is null because this request supplies no content; how postJson
        // encodes null is up to the base service.
        postJson(createServiceUrl(), null, BackendDataStatusResponseDTO.class);
    }
}
