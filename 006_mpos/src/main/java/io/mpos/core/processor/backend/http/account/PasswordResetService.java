/*
 * Requests a password reset with one form POST. The constructor collects the application, profile
 * and device identifiers. execute hands the caller's listener to the base service unchanged, so
 * the response is not parsed here.
 */
package io.mpos.core.processor.backend.http.account;

import io.mpos.core.EnvironmentUrls;
import io.mpos.network.http.EndpointService;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the backend to send a password reset: posts the form to accounts/password-reset. The
 * answer body is passed on as it is.
 */
public class PasswordResetService extends EndpointService {

    private final Map<String, String> parameters = new HashMap<>();

    public PasswordResetService(DeviceInformation deviceInformation, EnvironmentUrls environmentUrls, String applicationIdentifier,
                                String merchantIdentifier, ProviderMode providerMode) {
        super(deviceInformation, environmentUrls, providerMode);
        String deviceIdentifier = deviceInformation.getDeviceIdentifier();
        parameters.put("applicationIdentifier", applicationIdentifier);
        parameters.put("profileIdentifier", merchantIdentifier);
        // Unlike login, no secret or token type is sent; a missing device identifier becomes "not
        // available".
        parameters.put("deviceIdentifier", deviceIdentifier != null ? deviceIdentifier : "not available");
    }

    /**
     * The listener is a raw type, so the response type is not checked at compile time.
     */
    public void execute(HttpServiceListener listener) {
        this.httpServiceListener = listener;
        post(getBaseURL() + "accounts/password-reset", parameters);
    }
}
