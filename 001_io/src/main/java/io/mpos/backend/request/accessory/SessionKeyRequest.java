/*
 * Sends an authentication challenge from a reader to
 * readers/verifone/<accessoryId>/authentication/sessionKey as a JSON POST and expects a
 * BackendDataStatusResponseDTO. The payload is built in the constructor from the challenge's data
 * and KSN, so execute() only resolves the URL and posts.
 */
package io.mpos.backend.request.accessory;

import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;
import io.mpos.shared.accessories.AuthenticationChallenge;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendDataStatusResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendSessionAuthenticationAccessoryServicePayloadDTO;

public final class SessionKeyRequest extends MerchantAuthRequest {

    /**
     * Uses the same DTO type as AuthenticationRequest, but here both slots are filled.
     */
    private BackendSessionAuthenticationAccessoryServicePayloadDTO payload;

    public SessionKeyRequest(final DeviceInformation deviceInformation, ProviderEndpoints endpoints, final ResponseCallback responseCallback, final ProviderMode providerMode, final ProviderOptions providerOptions, final String accessoryId, final AuthenticationChallenge authenticationChallenge) {
        super(deviceInformation, endpoints, responseCallback, providerMode, providerOptions);

        StringBuilder path = new StringBuilder();
        path.append("readers");
        path.append("/");
        path.append("verifone");
        path.append("/");
        path.append(accessoryId);
        path.append("/");
        path.append("authentication");
        path.append("/");
        path.append("sessionKey");
        setPath(path.toString());

        // The challenge is read only here, so later changes to the AuthenticationChallenge object
        // do not reach this payload, and a null challenge fails at construction.
        this.payload = new BackendSessionAuthenticationAccessoryServicePayloadDTO(authenticationChallenge.getData(), authenticationChallenge.getKsn());
        // Adds the X-Accessory-Id header when the identifier is non-empty.
        this.accessoryId = accessoryId;
    }

    @Override
    public final void execute() {
        final String requestName = getRequestName();

        postJson(requestName, this.payload, BackendDataStatusResponseDTO.class);
    }
}
