/*
 * Asks the backend to create a new key set for a reader by posting a caller-built payload to
 * readers/<accessoryId>/keys under API version v2.1, expecting a
 * BackendGenerateKeysAccessoryServiceResponseDTO.
 */
package io.mpos.backend.request.accessory;

import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendGenerateKeysAccessoryServicePayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendGenerateKeysAccessoryServiceResponseDTO;

/**
 * Request to generate a new set of keys for the communication with a reader
 */
public final class GenerateKeysRequest extends MerchantAuthRequest {

    /**
     * The caller builds this payload; the request keeps the reference it is given and posts it
     * unchanged.
     */
    private BackendGenerateKeysAccessoryServicePayloadDTO payload;

    public GenerateKeysRequest(final DeviceInformation deviceInformation, ProviderEndpoints endpoints, final ResponseCallback responseCallback, final ProviderMode providerMode, final ProviderOptions providerOptions, final String accessoryId, final BackendGenerateKeysAccessoryServicePayloadDTO payload) {
        super(deviceInformation, endpoints, responseCallback, providerMode, providerOptions);
        // Same path as GetKeysRequest; only the HTTP method (POST here, GET there) tells the two
        // calls apart.
        StringBuilder path = new StringBuilder();
        path.append("readers");
        path.append("/");
        path.append(accessoryId);
        path.append("/");
        path.append("keys");

        setPath(path.toString());

        this.payload = payload;
        this.accessoryId = accessoryId;
    }

    @Override
    public final void execute() {
        final String requestName = getRequestName();
        postJson(requestName, this.payload, BackendGenerateKeysAccessoryServiceResponseDTO.class);
    }

    /**
     * Overrides the default "v2", so getRequestName() yields label + "v2.1/readers/<id>/keys"; the
     * slash after the version is added by getRequestName().
     */
    @Override
    protected final String apiVersion() {
        return "v2.1";
    }

}
