/*
 * Requests a password reset for a merchant profile by posting the application, profile and device
 * identifiers to the accounts/password-reset path. Unlike the login request, it hands the caller's
 * callback straight to the base request, so the caller gets the response without any parsing here.
 */
package io.mpos.backend.request.account;

import io.mpos.backend.request.JsonRequest;
import io.mpos.backend.request.ResponseCallback;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.HashMap;

public final class PasswordResetService extends JsonRequest {
    private HashMap<String, String> parameters = new HashMap<>();

    public PasswordResetService(final DeviceInformation deviceInformation, final ProviderEndpoints endpoints, final String applicationIdentifier,
                                final String merchantIdentifier, final ProviderMode mode, final ResponseCallback callback) {
        super(deviceInformation, endpoints, callback, mode);

        path = "accounts/password-reset";

        String deviceIdentifier = deviceInformation.getDeviceIdentifier();
        // A missing device identifier is replaced with the same placeholder the login request
        // uses, so the field is always sent.
        if (deviceIdentifier == null) {
            deviceIdentifier = "not available";
        }

        parameters.put("applicationIdentifier", applicationIdentifier);
        parameters.put("profileIdentifier", merchantIdentifier);
        parameters.put("deviceIdentifier", deviceIdentifier);
    }

    @Override
    public final void execute() {
        postForm(getRequestName(), parameters);
    }

    @Override
    public final String getRequestName() {
        return getLabel() + path;
    }

}
