/*
 * Logs an application in with merchant credentials. The constructor gathers the form fields once.
 * execute wraps the caller's typed listener in a string listener and posts the form. On success it
 * parses the body with the backend mapper; a parse failure becomes a SERVER_INVALID_RESPONSE
 * error. Request failures are passed through unchanged.
 */
package io.mpos.core.processor.backend.http.account;

import io.mpos.core.EnvironmentUrls;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.network.http.EndpointService;
import io.mpos.network.http.HttpService;
import io.mpos.network.http.HttpServiceListener;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.processors.sydatra.services.response.BackendObjectMapper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendAccountServicesResponseDTO;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs an application in: posts the form to accounts/authenticate and parses the answer into the
 * account DTO, which carries the merchant credentials.
 */
public class AccountLoginService extends EndpointService {

    /**
     * Form fields, filled once in the constructor and reused by every execute call.
     */
    private final Map<String, String> parameters = new HashMap<>();

    public AccountLoginService(DeviceInformation deviceInformation, EnvironmentUrls environmentUrls, String applicationIdentifier,
                               String merchantIdentifier, String merchantSecretKey, ProviderMode providerMode) {
        super(deviceInformation, environmentUrls, providerMode);
        String deviceIdentifier = deviceInformation.getDeviceIdentifier();
        parameters.put("applicationIdentifier", applicationIdentifier);
        parameters.put("profileIdentifier", merchantIdentifier);
        parameters.put("profileSecret", merchantSecretKey);
        // A device without an identifier still sends the field, with the literal text "not
        // available".
        parameters.put("deviceIdentifier", deviceIdentifier != null ? deviceIdentifier : "not available");
        parameters.put("tokenType", "APP");
    }

    public void execute(final HttpServiceListener<BackendAccountServicesResponseDTO> listener) {
        // The request yields the body as a string, so this adapter sits between the request and
        // the typed caller listener.
        this.httpServiceListener = new HttpServiceListener<String>() {
            @Override
            public void onHTTPServiceSuccess(HttpService httpService, String response) {
                BackendAccountServicesResponseDTO dto;
                try {
                    dto = new BackendObjectMapper().readValue(response, BackendAccountServicesResponseDTO.class);
                } catch (Exception e) {
                    // The error text embeds the whole raw response and the exception message, and
                    // the exception itself is added to the error.
                    DefaultMposError error = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Weird response:" + response + " Exception thrown " + e.getLocalizedMessage());
                    error.add(e);
                    listener.onHTTPServiceFailure(httpService, error);
                    // Returning here keeps the listener from receiving both a failure and a
                    // success for one response.
                    return;
                }
                listener.onHTTPServiceSuccess(httpService, dto);
            }

            @Override
            public void onHTTPServiceFailure(HttpService httpService, MposError error) {
                listener.onHTTPServiceFailure(httpService, error);
            }
        };
        post(getBaseURL() + "accounts/authenticate", parameters);
    }
}
