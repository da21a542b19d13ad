/*
 * Reads the current key set of a reader with a body-less JSON GET on readers/<accessoryId>/keys
 * under API version v2.1, expecting a BackendGetKeysAccessoryServiceResponseDTO.
 */
package io.mpos.backend.request.accessory;

import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendGetKeysAccessoryServiceResponseDTO;

/**
 * Query the set of keys for the communication with a reader
 */
public final class GetKeysRequest extends MerchantAuthRequest {

    public GetKeysRequest(final DeviceInformation deviceInformation, ProviderEndpoints endpoints, final ResponseCallback responseCallback, final ProviderMode providerMode, final ProviderOptions providerOptions, final String accessoryId) {
        super(deviceInformation, endpoints, responseCallback, providerMode, providerOptions);
        // The path matches GenerateKeysRequest's; this request reads the keys with GET, while that
        // one posts to create them.
        StringBuilder path = new StringBuilder();
        path.append("readers");
        path.append("/");
        path.append(accessoryId);
        path.append("/");
        path.append("keys");

        setPath(path.toString());

        // Stored so the X-Accessory-Id header is sent with the GET.
        this.accessoryId = accessoryId;
    }

    @Override
    public final void execute() {
        final String requestName = getRequestName();
        getJson(requestName, BackendGetKeysAccessoryServiceResponseDTO.class);
    }

    /**
     * Yields URLs such as label + "v2.1/readers/<id>/keys" instead of the default v2.
     */
    @Override
    protected final String apiVersion() {
        return "v2.1";
    }

}
