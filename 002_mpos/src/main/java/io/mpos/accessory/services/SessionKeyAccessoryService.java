/*
 * Sends the session key challenge for Verifone reader authentication to
 * readers/verifone/<readerId>/authentication/sessionKey. The constructor copies the challenge's
 * data and KSN into the payload, and execute posts it and expects a BackendDataStatusResponseDTO.
 */
package io.mpos.accessory.services;

import io.mpos.operations.ProviderUrls;
import io.mpos.network.request.BaseTransactionRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendSessionAuthenticationAccessoryServicePayloadDTO;

/**
 * This class is responsible to send the session key challenge for the Verifone reader authentication.
 */

public class SessionKeyAccessoryService extends BaseTransactionRequest {

    /**
     * Built once in the constructor and reused on every execute.
     */
    BackendSessionAuthenticationAccessoryServicePayloadDTO payload;

    public SessionKeyAccessoryService(DeviceInformation deviceInformation,
                                      ProviderUrls providerUrls, ResponseCallback callback,
                                      ProviderMode providerMode, ProviderOptions options,
                                      String readerId, AuthenticationChallenge authenticationChallenge) {
        super(deviceInformation, providerUrls, callback, providerMode, options);
        setPath("readers/verifone/" + readerId + "/authentication/sessionKey");
        // The challenge is read here, so it must be non-null. Its data and KSN are taken at
        // construction, not when the request runs.
        payload = new BackendSessionAuthenticationAccessoryServicePayloadDTO(authenticationChallenge.getData(), authenticationChallenge.getKsn());

        this.readerId = readerId;
    }

    @Override
    public void execute() {
        // POST with the challenge payload; the response is parsed by the base class.
        postJson(getUrl(), payload, BackendDataStatusResponseDTO.class);
    }
}
