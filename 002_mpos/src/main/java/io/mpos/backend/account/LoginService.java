package io.mpos.backend.account;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.network.request.AbstractRequest;
import io.mpos.network.request.JsonApiRequest;
import io.mpos.network.request.ResponseCallback;
import io.mpos.operations.ProviderUrls;
import io.mpos.shared.processors.sydatra.services.response.BackendObjectMapper;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendAccountServicesResponseDTO;

import java.util.HashMap;

/**
 * Posts the profile credentials as a form to accounts/authenticate and parses the JSON reply into
 * a BackendAccountServicesResponseDTO before passing it on.
 */
public class LoginService extends JsonApiRequest implements ResponseCallback<String> {
    
	private final String logTag = "LoginService";

	private HashMap<String, String> formParams = new HashMap<>();
	
	private ResponseCallback<BackendAccountServicesResponseDTO> responseCallback;
	
	public LoginService(DeviceInformation deviceInformation, ProviderUrls providerUrls, String applicationIdentifier, String profileIdentifier, String profileSecret, ProviderMode mode, ResponseCallback callback) {
	    // No callback goes to the superclass. This instance takes the raw string itself, so
	    // responseCallback only ever receives a parsed DTO or an error.
	    super(deviceInformation, providerUrls, null, mode);
	    this.callback = this; //Responses are handled here first and then passed on to responseCallback
	    this.responseCallback = callback;
        path = "accounts/authenticate";

        // A null device identifier is sent as "not available", so the form always carries all four
        // fields.
        String deviceIdentifier = deviceInformation.getDeviceIdentifier();
        if(deviceIdentifier == null) deviceIdentifier = "not available";

        formParams.put("applicationIdentifier", applicationIdentifier);
        formParams.put("profileIdentifier", profileIdentifier);
        formParams.put("profileSecret", profileSecret);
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
	
    @Override
    public void onSuccess(AbstractRequest request, String string) {
        // A null body is reported as SERVER_INVALID_RESPONSE rather than handed on for parsing.
        if(string == null) {
            MposError error = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "No response received!");
            responseCallback.onError(this, error);
            return;
        }
        BackendAccountServicesResponseDTO servicesResponseDTO = null;
        try {
            BackendObjectMapper mapper = new BackendObjectMapper();
            Log.t(logTag, "Response JSON: " + string);
            servicesResponseDTO = mapper.readValue(string, BackendAccountServicesResponseDTO.class);
        } catch (Exception e) {
            // The error keeps the raw body and the thrown exception, so the cause of the parse
            // failure reaches responseCallback.
            MposError error = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Weird response:"+string+ " Exception thrown " + e.getLocalizedMessage());
            ((DefaultMposError)error).add(e);
            responseCallback.onError(this, error);
            return;
        }
        // A parse that yields null is also reported as an error and is never passed on as a
        // response.
        if(servicesResponseDTO == null) {
        	responseCallback.onError(this, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Could not parse server response:" +string));
        }
        else {
            responseCallback.onSuccess(this, servicesResponseDTO);
        }	    
    }
    
    /**
     * Transport errors skip parsing and go straight to responseCallback with the original request as
     * source.
     */
    @Override
    public void onError(AbstractRequest asyncHttpRequest, MposError error) {
        responseCallback.onError(asyncHttpRequest, error);
    }

}
