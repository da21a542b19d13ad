/*
 * Authenticates a merchant profile against the backend by posting a form to the
 * accounts/authenticate path, then turns the JSON reply into a BackendAccountServicesResponseDTO.
 * The object registers itself as the base request's callback, so the raw body first arrives at
 * onSuccess here. Only after it is parsed does the caller's callback get either a DTO or an
 * MposError. The constructor fills the form parameters, and execute then sends them.
 */
package io.mpos.backend.request.account;

import io.mpos.backend.request.ApiRequest;
import io.mpos.backend.request.JsonRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.sydatra.services.response.BackendObjectMapper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendAccountServicesResponseDTO;

import java.util.HashMap;

public final class LoginService extends JsonRequest implements ResponseCallback {
    private HashMap<String, String> parameters = new HashMap<>();
    /**
     * Caller's callback; it receives the parsed DTO or an error, never the raw response string.
     */
    private ResponseCallback<BackendAccountServicesResponseDTO> responseCallback;

    public LoginService(final DeviceInformation deviceInformation, final ProviderEndpoints endpoints, final String applicationIdentifier,
                        final String merchantIdentifier, final String merchantSecretKey, final ProviderMode mode, final ResponseCallback callback) {
        super(deviceInformation, endpoints, null, mode);
        // the raw response is parsed here before it is passed on to the caller's callback
        this.callback = this;
        this.responseCallback = callback;

        path = "accounts/authenticate";

        String deviceIdentifier = deviceInformation.getDeviceIdentifier();
        // A device without an identifier still sends the field, with a literal placeholder, so the
        // form always carries all five keys.
        if (deviceIdentifier == null) {
            deviceIdentifier = "not available";
        }

        parameters.put("applicationIdentifier", applicationIdentifier);
        parameters.put("profileIdentifier", merchantIdentifier);
        parameters.put("profileSecret", merchantSecretKey);
        parameters.put("deviceIdentifier", deviceIdentifier);
        parameters.put("tokenType", "APP");
    }

    @Override
    public final void execute() {
        // The request name, built from the base label plus the path, also serves as the target
        // passed to postForm.
        postForm(getRequestName(), parameters);
    }

    @Override
    public final String getRequestName() {
        return getLabel() + path;
    }

    @Override
    public final void onFailure(final ApiRequest request, final MposError error) {
        responseCallback.onFailure(request, error);
    }

    @Override
    public final void onSuccess(final ApiRequest request, final Object result) {
        // The base request hands over the body as an Object, and this cast expects a String.
        String response = (String) result;
        if (response == null) {
            final DefaultMposError error = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "No response received!");
            responseCallback.onFailure(this, error);
            return;
        }

        BackendAccountServicesResponseDTO dto = null;
        // Any exception from the mapper, such as one thrown on malformed JSON, is reported as
        // SERVER_INVALID_RESPONSE with the raw body in the message and the exception attached,
        // instead of propagating.
        try {
            final BackendObjectMapper mapper = new BackendObjectMapper();
            Log.t("LoginService", "Response JSON: " + response);
            dto = mapper.readValue(response, BackendAccountServicesResponseDTO.class);
        } catch (final Exception exception) {
            final String message = "Weird response:" + response + " Exception thrown " + exception.getLocalizedMessage();
            DefaultMposError error = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, message);
            error.add(exception);
            responseCallback.onFailure(this, error);
            return;
        }

        // Parsing can still yield no object without throwing, and that case is reported as an
        // invalid response as well.
        if (dto == null) {
            responseCallback.onFailure(this, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Could not parse server response:" + response));
            return;
        }

        responseCallback.onSuccess(this, dto);
    }
}
