/*
 * Wraps the challenge's data and KSN in a payload at construction and posts it to the reader's
 * sessionKey endpoint on execute. The reply is parsed as a BackendDataStatusResponseDTO and
 * reported through the stored listener.
 */
package io.mpos.core.processor.backend.http.accessory;

import io.mpos.core.EnvironmentUrls;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.network.http.MerchantAuthService;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendSessionAuthenticationAccessoryServicePayloadDTO;


/**
 * Sends the accessory's challenge; the backend answers with the encrypted session key: POST
 * readers/verifone/&lt;id&gt;/authentication/sessionKey.
 */
public class ContinueAuthenticationService extends MerchantAuthService {

    private final BackendSessionAuthenticationAccessoryServicePayloadDTO payload;

    public ContinueAuthenticationService(DeviceInformation deviceInformation, EnvironmentUrls environmentUrls, ProviderOptions providerOptions, String accessoryIdentifier, AuthenticationChallenge challenge) {
        super(deviceInformation, environmentUrls, providerOptions);
        this.accessoryIdentifier = accessoryIdentifier;
        setEndPoint("readers/verifone/" + accessoryIdentifier + "/authentication/sessionKey");
        // The challenge is read immediately, so a null challenge throws NullPointerException here
        // rather than when the request is sent.
        this.payload = new BackendSessionAuthenticationAccessoryServicePayloadDTO(challenge.getData(), challenge.getKsn());
    }

    public void execute(HttpServiceListener<BackendDataStatusResponseDTO> listener) {
        this.httpServiceListener = listener;
        // Posts the payload fixed at construction; every execute sends the same body and replaces
        // the stored listener.
        postJson(createServiceUrl(), payload, BackendDataStatusResponseDTO.class);
    }
}
