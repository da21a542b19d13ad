/*
 * Base for JSON backend requests. It points the base URL at the provider's JSON endpoint, builds
 * headers that ask for JSON and identify the client, and composes the final URL from the base, an
 * API version and a path set through setPath.
 */
package io.mpos.network.http;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.core.network.EndpointProvider;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.HashMap;
import java.util.Map;

public abstract class JsonRequest extends ApiRequest {

    private static ObjectMapper mapper = new ObjectMapper();

    protected String path;

    protected String transactionId;
    protected String accessoryId;

    public JsonRequest(DeviceInformation deviceInformation, EndpointProvider endpointProvider,
                       RequestCallback callback, ProviderMode providerMode) {
        super(deviceInformation, endpointProvider, providerMode, callback);
        setBaseUrl(endpointProvider.getJsonBaseUrl(providerMode));
    }

    @Override
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Accept", "application/json");
        headers.put("User-Agent", buildUserAgent());
        // Accessory and transaction ids are sent only when they are non-null and non-empty, so an
        // empty string adds no header.
        if (accessoryId != null && !accessoryId.isEmpty()) {
            headers.put("X-Accessory-Id", accessoryId);
        }
        if (transactionId != null && !transactionId.isEmpty()) {
            headers.put("X-Transaction-Id", transactionId);
        }
        return headers;
    }

    @Override
    public String getUrl() {
        String apiVersion = getApiVersion();
        // The version always ends in a slash before the path, e.g. version v2 and path
        // transactions give base + v2/transactions; no slash is added between base and version.
        if (!apiVersion.endsWith("/")) {
            apiVersion += "/";
        }
        return getBaseUrl() + apiVersion + path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    protected String getApiVersion() {
        return "v2";
    }

    protected ObjectMapper getMapper() {
        return mapper;
    }
}
