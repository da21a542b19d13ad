/*
 * Adds a reader to the current merchant by sending a caller-built payload as a JSON PUT to
 * merchants/<merchantIdentifier>/readers under API version v2.1, expecting a
 * BackendWhitelistedAccessoriesServiceResponseDTO.
 */
package io.mpos.backend.request.accessory;

import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendProvisionAccessoryPayloadDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhitelistedAccessoriesServiceResponseDTO;

/**
 * Adds a reader to the readers of the current merchant.
 */
public final class ProvisionAccessoryRequest extends MerchantAuthRequest {

    private BackendProvisionAccessoryPayloadDTO payload;

    /**
     * Unlike its siblings, this constructor takes the payload first and the endpoints before the
     * device information.
     */
    public ProvisionAccessoryRequest(final BackendProvisionAccessoryPayloadDTO payload, final ProviderEndpoints endpoints,
                                     final DeviceInformation deviceInformation, final ResponseCallback responseCallback, final ProviderMode providerMode, final ProviderOptions providerOptions) {
        super(deviceInformation, endpoints, responseCallback, providerMode, providerOptions);

        StringBuilder path = new StringBuilder();
        path.append("merchants");
        path.append("/");
        // The merchant identifier is read from the MerchantAuthRequest base once, so the path is
        // fixed at construction time.
        path.append(getMerchantIdentifier());
        path.append("/");
        path.append("readers");
        setPath(path.toString());

        // No accessoryId is set, so this request carries no X-Accessory-Id header.
        this.payload = payload;
    }


    @Override
    public final void execute() {
        final String requestName = getRequestName();
        // PUT to the same path that WhitelistedAccessoriesRequest reads with GET.
        putJson(requestName, this.payload, BackendWhitelistedAccessoriesServiceResponseDTO.class);
    }


    @Override
    protected final String apiVersion() {
        return "v2.1";
    }

}
