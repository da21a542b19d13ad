/*
 * Asks the backend to generate keys for one reader by posting the payload to
 * readers/<readerId>/keys. The request uses API version v2.1, and the response is mapped to
 * BackendGenerateKeysAccessoryServiceResponseDTO.
 */
package io.mpos.accessory.services;

import io.mpos.operations.ProviderUrls;
import io.mpos.network.request.BaseTransactionRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendGenerateKeysAccessoryServicePayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendGenerateKeysAccessoryServiceResponseDTO;

/**
 * This class is responsible to request the generation of keys for a reader.
 */

public class GenerateKeysAccessoryService extends BaseTransactionRequest {

    /**
     * Taken as given at construction and sent unchanged each time execute runs.
     */
    BackendGenerateKeysAccessoryServicePayloadDTO keysPayload;

    public GenerateKeysAccessoryService(DeviceInformation deviceInformation,
                                        ProviderUrls providerUrls, ResponseCallback callback, ProviderMode providerMode,
                                        ProviderOptions options, String readerId, BackendGenerateKeysAccessoryServicePayloadDTO keysPayload) {
        super(deviceInformation, providerUrls, callback, providerMode, options);
        setPath("readers/" + readerId + "/keys");

        this.keysPayload = keysPayload;
        // Stored in the inherited field next to the path, which already embeds the same id.
        this.readerId = readerId;
    }

    @Override
    public void execute() {
        postJson(getUrl(), keysPayload, BackendGenerateKeysAccessoryServiceResponseDTO.class);
    }

    @Override
    protected String getApiVersion() {
        return "v2.1";
    }
}
