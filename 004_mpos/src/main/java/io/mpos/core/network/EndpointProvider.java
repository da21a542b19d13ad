package io.mpos.core.network;

import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.provider.ProviderMode;

/**
 * Base URLs of the backend per provider mode: the JSON API and the plain (form) API.
 */
public class EndpointProvider {

    private final ProviderEndpoints endpoints = new ProviderEndpoints();

    public String getJsonBaseUrl(ProviderMode mode) {
        return endpoints.getApiUrl(mode);
    }

    public String getPlainBaseUrl(ProviderMode mode) {
        return endpoints.getCtpeUrl(mode);
    }
}
