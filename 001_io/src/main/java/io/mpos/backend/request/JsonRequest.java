package io.mpos.backend.request;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for JSON API requests. The URL is the API base URL, then a version segment, then the path
 * set by the subclass.
 */
public abstract class JsonRequest extends ApiRequest {

    /**
     * One mapper is shared by every instance of every subclass.
     */
    private static ObjectMapper objectMapper = new ObjectMapper();

    protected String path;

    protected String accessoryId;
    protected String transactionId;

    public JsonRequest(final DeviceInformation deviceInformation, ProviderEndpoints endpoints, final ResponseCallback responseCallback, final ProviderMode mode) {
        super(deviceInformation, endpoints, mode, responseCallback);
        this.label = endpoints.getApiUrl(mode);
    }

    /**
     * Setup the rest of the url by providing a suffix behind the default base url.
     *
     * @param path base the path of the request. The label will be automatically added.
     */
    public final void setPath(final String path) {
        this.path = path;
    }

    @Override
    protected Map<String, String> getHeaders() {
        final Map<String, String> headers = new HashMap<>();
        headers.put("Accept", "application/json");
        headers.put("User-Agent", buildUserAgent());
        // The accessory and transaction ids are sent only when they are set and non-empty.
        if (this.accessoryId != null && !this.accessoryId.isEmpty()) {
            headers.put("X-Accessory-Id", accessoryId);
        }
        if (this.transactionId != null && !this.transactionId.isEmpty()) {
            headers.put("X-Transaction-Id", this.transactionId);
        }
        return headers;
    }

    @Override
    public String getRequestName() {
        String apiVersion = apiVersion();

        // Guarantees one slash between version and path. For example, "v2.1" with path
        // "readers/abc/keys" gives label + "v2.1/readers/abc/keys". No slash is added between
        // label and version.
        if (!apiVersion.endsWith("/")) {
            apiVersion += "/";
        }

        return this.label + apiVersion + path;
    }

    /**
     * Overwrite this to create a request working with a different api version.
     *
     * @return The api version used in the URL.
     */
    protected String apiVersion() {
        return "v2";
    }

    protected static ObjectMapper getObjectMapper() {
        return objectMapper;
    }

}
