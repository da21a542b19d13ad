/*
 * Queries the software a reader requires with a body-less JSON GET on
 * readers/<accessoryId>/requiredSoftware under the default v2 version, expecting a
 * BackendAccessoryServicesResponseDTO.
 */
package io.mpos.backend.request.accessory;

import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendAccessoryServicesResponseDTO;

public final class RequiredSoftwareRequest extends MerchantAuthRequest {

	public RequiredSoftwareRequest(final DeviceInformation deviceInformation, ProviderEndpoints endpoints, final ResponseCallback responseCallback, final ProviderMode providerMode, final ProviderOptions providerOptions, final String accessoryId) {
		super(deviceInformation, endpoints, responseCallback, providerMode, providerOptions);

		// With default version "v2" the URL becomes label + "v2/readers/<id>/requiredSoftware".
		StringBuilder path = new StringBuilder();
		path.append("readers");
		path.append("/");
		path.append(accessoryId);
		path.append("/");
		path.append("requiredSoftware");
		setPath(path.toString());

		// Adds the X-Accessory-Id header when the identifier is non-empty.
		this.accessoryId = accessoryId;
	}

	@Override
	public final void execute() {
		final String requestName = getRequestName();
		getJson(requestName, BackendAccessoryServicesResponseDTO.class);
	}

}
