/*
 * Lists the readers associated with the current merchant with a body-less JSON GET on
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
import io.mpos.shared.processors.sydatra.services.response.dto.BackendWhitelistedAccessoriesServiceResponseDTO;

/**
 * List all readers that are associated with the current merchant.
 */
public final class WhitelistedAccessoriesRequest extends MerchantAuthRequest {

	public WhitelistedAccessoriesRequest(final DeviceInformation deviceInformation, ProviderEndpoints endpoints, final ResponseCallback<BackendWhitelistedAccessoriesServiceResponseDTO> responseCallback, final ProviderMode providerMode, final ProviderOptions providerOptions) {
		super(deviceInformation, endpoints, responseCallback, providerMode, providerOptions);

		StringBuilder path = new StringBuilder();
		path.append("merchants");
		path.append("/");
		// The merchant identifier comes from the MerchantAuthRequest base and is fixed into the
		// path at construction.
		path.append(getMerchantIdentifier());
		path.append("/");
		path.append("readers");
		setPath(path.toString());
	}

	@Override
	public final void execute() {
        final String requestName = getRequestName();

        // GET on the same path that ProvisionAccessoryRequest uses with PUT; no accessory header
        // is sent because accessoryId stays unset.
        getJson(requestName, BackendWhitelistedAccessoriesServiceResponseDTO.class);
    }

    /**
     * Gives URLs of the form label + "v2.1/merchants/<id>/readers".
     */
    @Override
    protected final String apiVersion() {
        return "v2.1";
    }

}
