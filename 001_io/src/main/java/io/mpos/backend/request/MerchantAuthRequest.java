/*
 * Adds merchant credentials to JSON backend requests. The identifier and secret key are read from
 * ProviderOptions once at construction and written into an Authorization header on top of the
 * headers from the superclass.
 */
package io.mpos.backend.request;

import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;

import java.util.Map;

public abstract class MerchantAuthRequest extends JsonRequest {

    private String merchantIdentifier;
    private String merchantSecretKey;

    public MerchantAuthRequest(DeviceInformation deviceInfo,
                               ProviderEndpoints config,
                               ResponseCallback callback,
                               ProviderMode mode,
                               ProviderOptions options) {
        super(deviceInfo, config, callback, mode);
        merchantIdentifier = options.getMerchantIdentifier();
        merchantSecretKey = options.getMerchantSecretKey();
    }

    @Override
    protected final Map<String, String> getHeaders() {
        // The superclass map must be mutable, since the Authorization entry is added to it
        // directly; the value takes the form "sydatra-merchantIdentifier
        // merchantIdentifier=<id>,merchantSecretKey=<key>".
        Map<String, String> headers = super.getHeaders();
        headers.put("Authorization", "sydatra-merchantIdentifier merchantIdentifier="
                + merchantIdentifier + ",merchantSecretKey=" + merchantSecretKey);
        return headers;
    }

    public final String getMerchantIdentifier() {
        return merchantIdentifier;
    }
}
