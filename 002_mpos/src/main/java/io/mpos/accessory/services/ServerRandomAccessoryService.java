/*
 * Requests the server random for authenticating a Verifone reader with a POST to
 * readers/verifone/<readerId>/authentication/serverRandom. The request has no body, and the
 * response is read as BackendDataStatusResponseDTO.
 */
package io.mpos.accessory.services;

import io.mpos.operations.ProviderUrls;
import io.mpos.network.request.BaseTransactionRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDataStatusResponseDTO;

/**
 * This class is responsible to request the server random for the Verifone reader authentication.
 */

public class ServerRandomAccessoryService extends BaseTransactionRequest {

    public ServerRandomAccessoryService(DeviceInformation deviceInformation,
                                        ProviderUrls providerUrls, ResponseCallback callback, ProviderMode providerMode,
                                        ProviderOptions options, String readerId) {
        super(deviceInformation, providerUrls, callback, providerMode, options);
        // The vendor segment is fixed in the path.
        setPath("readers/verifone/" + readerId + "/authentication/serverRandom");

        this.readerId = readerId;
    }

    @Override
    public void execute() {
        // A null payload: the POST carries no request data.
        postJson(getUrl(), null, BackendDataStatusResponseDTO.class);
    }
}
