package io.mpos.backend.request;

import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.HashMap;
import java.util.Map;

/**
 * Request class providing a function to change the request path to be a combination of two strings.
 */
public abstract class SuffixedRequest extends ApiRequest {


    private String suffix;

    /**
     * The label is the CTPE base URL for the given mode, not the API URL that JsonRequest uses.
     */
    public SuffixedRequest(final DeviceInformation deviceInformation, ProviderEndpoints endpoints, final ProviderMode providerMode, final ResponseCallback responseCallback) {
        super(deviceInformation, endpoints, providerMode, responseCallback);
        this.label = endpoints.getCtpeUrl(providerMode);
    }

    @Override
    protected final Map<String, String> getHeaders() {
        // Only User-Agent is sent here. There is no Accept header, unlike JsonRequest.
        Map<String, String> headers = new HashMap<>();
        headers.put("User-Agent", buildUserAgent());
        return headers;
    }

    @Override
    public final String getRequestName() {
        // No separator is inserted, so the suffix must carry its own leading slash. If setSuffix
        // was never called, concatenation appends the text null.
        return this.label + this.suffix;
    }

    /**
     * Setup the rest of the url by providing a suffix behind the default base url.
     */
    public final void setSuffix(final String suffix) {
        this.suffix = suffix;
    }
}
