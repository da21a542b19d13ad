/*
 * Adapts the merchant-authenticated request base for subclasses, which send JSON and get it mapped
 * to a response type. Each instance gives the base a new ProviderEndpoints.
 */
package io.mpos.core.backend.http.requests;

import io.mpos.backend.request.MerchantAuthRequest;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;

/**
 * A JSON request to the backend's merchant services, sent with the merchant credentials of the
 * provider options.
 */
public abstract class MerchantServiceRequest extends MerchantAuthRequest {

    public MerchantServiceRequest(DeviceInformation deviceInformation, RequestCallback callback, ProviderMode providerMode, ProviderOptions providerOptions) {
        super(deviceInformation, new ProviderEndpoints(), callback, providerMode, providerOptions);
    }

    /**
     * The URL is the request name itself, with nothing added here.
     */
    protected String getUrl() {
        return getRequestName();
    }

    protected <T> void request(String url, Class<T> responseType) {
        getJson(url, responseType);
    }

    /**
     * Unlike SessionServiceRequest.requestWithPayload, this sets no transaction id before posting.
     */
    protected <T> void requestWithPayload(String url, Object payload, Class<T> responseType) {
        postJson(url, payload, responseType);
    }
}
