/*
 * Builds its payload once in the constructor and posts it as JSON on each execute, parsing the
 * answer as a BackendDataStatusResponseDTO. It shares the authentication path and the payload type
 * with ContinueAuthenticationService.
 */
package io.mpos.core.processor.backend.http.accessory;

import io.mpos.core.EnvironmentUrls;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.network.http.MerchantAuthService;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendSessionAuthenticationAccessoryServicePayloadDTO;


/**
 * Completes the accessory authentication with the accessory's MAC data: POST
 * readers/verifone/&lt;id&gt;/authentication/authentication.
 */
public class CompleteAuthenticationService extends MerchantAuthService {

    private final BackendSessionAuthenticationAccessoryServicePayloadDTO payload;

    public CompleteAuthenticationService(DeviceInformation deviceInformation, EnvironmentUrls environmentUrls, ProviderOptions providerOptions, String accessoryIdentifier, String macData) {
        super(deviceInformation, environmentUrls, providerOptions);
        this.accessoryIdentifier = accessoryIdentifier;
        setEndPoint("readers/verifone/" + accessoryIdentifier + "/authentication/authentication");
        // Only the MAC data is sent. The second payload field is null here, whereas
        // ContinueAuthenticationService fills it with the challenge KSN.
        this.payload = new BackendSessionAuthenticationAccessoryServicePayloadDTO(macData, null);
    }

    public void execute(HttpServiceListener<BackendDataStatusResponseDTO> listener) {
        this.httpServiceListener = listener;
        // The same payload object is posted on every call, so executing twice sends the identical
        // request body.
        postJson(createServiceUrl(), payload, BackendDataStatusResponseDTO.class);
    }
}
