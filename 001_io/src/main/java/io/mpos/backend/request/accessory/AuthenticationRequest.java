/*
 * Sends the MAC data of a reader session for final authentication as a JSON POST to
 * readers/verifone/<accessoryId>/authentication/authentication and expects a
 * BackendDataStatusResponseDTO.
 */
package io.mpos.backend.request.accessory;

import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendSessionAuthenticationAccessoryServicePayloadDTO;

/**
 * Asks the gateway for the final authentication of the reader session.
 */
public final class AuthenticationRequest extends MerchantAuthRequest {

	private BackendSessionAuthenticationAccessoryServicePayloadDTO payload;

	public AuthenticationRequest(final DeviceInformation deviceInformation, ProviderEndpoints endpoints, final ResponseCallback responseCallback, final ProviderMode providerMode, final ProviderOptions providerOptions, final String accessoryId, final String macData) {
		super(deviceInformation, endpoints, responseCallback, providerMode, providerOptions);

		// The segment "authentication" is appended twice, so with the default version the URL ends
		// in "v2/readers/verifone/<id>/authentication/authentication".
		StringBuilder path = new StringBuilder();
		path.append("readers");
		path.append("/");
		path.append("verifone");
		path.append("/");
		path.append(accessoryId);
		path.append("/");
		path.append("authentication");
		path.append("/");
		path.append("authentication");
		setPath(path.toString());

		// Only the first payload slot is filled here; the second is null, whereas
		// SessionKeyRequest fills both with challenge data and KSN.
		this.payload = new BackendSessionAuthenticationAccessoryServicePayloadDTO(macData, null);
		// Setting accessoryId adds the X-Accessory-Id header when it is non-empty.
		this.accessoryId = accessoryId;
	}

	@Override
	public final void execute() {
		final String requestName = getRequestName();

		postJson(requestName, this.payload, BackendDataStatusResponseDTO.class);
	}

}
