/*
 * Builds a form POST to "accounts/password-reset" carrying the application identifier, the profile
 * identifier and a device identifier. Unlike LoginService, it sends no profile secret and does not
 * intercept the response. The callback goes straight to the superclass, so parsing and delivery
 * happen there. The form is filled once in the constructor, and every call to execute posts that
 * same map.
 */
package io.mpos.backend.account;

import io.mpos.network.request.JsonApiRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.HashMap;

public class PasswordResetService extends JsonApiRequest {

    private HashMap<String, String> formParams = new HashMap<>();
    
    public PasswordResetService(DeviceInformation deviceInformation, ProviderUrls providerUrls, String applicationIdentifier, String profileIdentifier, ProviderMode mode, ResponseCallback callback) {
        super(deviceInformation, providerUrls, callback, mode);
        path = "accounts/password-reset";

        String deviceIdentifier = deviceInformation.getDeviceIdentifier();
        // Some devices report no identifier, so the form gets the literal placeholder rather than
        // a null value.
        if(deviceIdentifier == null) deviceIdentifier = "not available";

        formParams.put("applicationIdentifier", applicationIdentifier);
        formParams.put("profileIdentifier", profileIdentifier);
        formParams.put("deviceIdentifier", deviceIdentifier);
    }
    
    @Override
    public void execute() {
        postForm(getUrl(), formParams);
        
    }
    
    @Override
    public String getUrl() {
        return getBaseUrl() + path;
    }
    
}
