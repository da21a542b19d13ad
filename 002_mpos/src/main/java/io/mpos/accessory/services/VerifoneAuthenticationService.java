/*
 * Sends the encrypted random data for Verifone reader authentication to
 * readers/verifone/<readerId>/authentication/authentication. It reuses the session-authentication
 * payload DTO with no KSN and parses the reply as BackendDataStatusResponseDTO.
 */
package io.mpos.accessory.services;

import io.mpos.operations.ProviderUrls;
import io.mpos.network.request.BaseTransactionRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendSessionAuthenticationAccessoryServicePayloadDTO;

/**
 * This class is responsible to send the encrypted random data for the Verifone reader authentication.
 */

public class VerifoneAuthenticationService extends BaseTransactionRequest {

    /**
     * Same DTO type as SessionKeyAccessoryService, but only its data part is filled.
     */
    BackendSessionAuthenticationAccessoryServicePayloadDTO payload;

    public VerifoneAuthenticationService(DeviceInformation deviceInformation,
                                         ProviderUrls providerUrls, ResponseCallback callback, ProviderMode providerMode,
                                         ProviderOptions options, String readerId, String encryptedRandomData) {
        super(deviceInformation, providerUrls, callback, providerMode, options);
        // The last path segment repeats the word authentication.
        setPath("readers/verifone/" + readerId + "/authentication/authentication");

        // The second argument, the KSN, is null, since only the encrypted random data is sent.
        payload = new BackendSessionAuthenticationAccessoryServicePayloadDTO(encryptedRandomData, null);

        this.readerId = readerId;
    }

    @Override
    public void execute() {
        // POST with the prepared payload.
        postJson(getUrl(), payload, BackendDataStatusResponseDTO.class);
    }
}
