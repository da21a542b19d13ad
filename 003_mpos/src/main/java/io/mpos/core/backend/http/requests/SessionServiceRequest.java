package io.mpos.core.backend.http.requests;

import io.mpos.backend.request.JsonRequest;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

/**
 * A JSON request to the backend's transaction session services. The identifier names the
 * transaction the request is about and goes out as its transaction id.
 */
public abstract class SessionServiceRequest extends JsonRequest {

    protected String identifier;

    public SessionServiceRequest(DeviceInformation deviceInformation, RequestCallback callback, ProviderMode providerMode) {
        super(deviceInformation, new ProviderEndpoints(), callback, providerMode);
    }

    protected String getUrl() {
        return getRequestName();
    }

    protected <T> void requestWithPayload(String url, Object payload, Class<T> responseType) {
        transactionId = identifier;
        postJson(url, payload, responseType);
    }
}
