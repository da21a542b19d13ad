/*
 * Base for requests to the plain endpoint. The base URL comes from the provider's plain URL, and
 * the final URL is the base plus the path, with no version segment or slash added. The headers
 * carry only the User-Agent.
 */
package io.mpos.network.http;

import io.mpos.core.network.EndpointProvider;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.HashMap;
import java.util.Map;

public abstract class PlainRequest extends ApiRequest {

    protected String path;

    public PlainRequest(DeviceInformation deviceInformation, EndpointProvider endpointProvider,
                        ProviderMode providerMode, RequestCallback callback) {
        super(deviceInformation, endpointProvider, providerMode, callback);
        setBaseUrl(endpointProvider.getPlainBaseUrl(providerMode));
    }

    @Override
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", buildUserAgent());
        return headers;
    }

    @Override
    public String getUrl() {
        // If path is never set, the URL ends in the text null.
        return getBaseUrl() + path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
