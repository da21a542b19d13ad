/*
 * Requests a server random for a reader's authentication by posting with no body to
 * readers/verifone/<accessoryId>/authentication/serverRandom under the default v2 version,
 * expecting a BackendDataStatusResponseDTO.
 */
package io.mpos.backend.request.accessory;

import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDataStatusResponseDTO;

public final class ServerRandomRequest extends MerchantAuthRequest {

	public ServerRandomRequest(final DeviceInformation deviceInformation, ProviderEndpoints endpoints, final ResponseCallback responseCallback, final ProviderMode providerMode, final ProviderOptions providerOptions, final String accessoryId) {
		super(deviceInformation, endpoints, responseCallback, providerMode, providerOptions);

		// Shares the readers/verifone/<id>/authentication prefix with SessionKeyRequest and
		// AuthenticationRequest; only the last segment differs.
		StringBuilder path = new StringBuilder();
		path.append("readers");
		path.append("/");
		path.append("verifone");
		path.append("/");
		path.append(accessoryId);
		path.append("/");
		path.append("authentication");
		path.append("/");
		path.append("serverRandom");
		setPath(path.toString());

		this.accessoryId = accessoryId;
	}

	@Override
	public final void execute() {
		final String requestName = getRequestName();

		// A null payload is passed, so the POST carries no request object.
		postJson(requestName, null, BackendDataStatusResponseDTO.class);
	}

}
