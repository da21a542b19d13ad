/*
 * Adds merchant credentials to the JSON request headers. The constructor copies the merchant
 * identifier and secret key out of the provider options, and every header map built afterwards
 * gains an Authorization entry that carries both.
 */
package io.mpos.network.http;

import io.mpos.core.network.EndpointProvider;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.provider.ProviderOptions;

import java.util.Map;

public abstract class AuthenticatedJsonRequest extends JsonRequest {

    private String merchantIdentifier;
    private String merchantSecretKey;

    public AuthenticatedJsonRequest(DeviceInformation deviceInformation, EndpointProvider endpointProvider,
                                    RequestCallback callback, ProviderMode providerMode, ProviderOptions providerOptions) {
        super(deviceInformation, endpointProvider, callback, providerMode);
        merchantIdentifier = providerOptions.getMerchantIdentifier();
        merchantSecretKey = providerOptions.getMerchantSecretKey();
    }

    @Override
    protected Map<String, String> getHeaders() {
        // This starts from the parent's fresh map, so Accept, User-Agent and the optional id
        // headers stay and only Authorization is added.
        Map<String,String> headers = super.getHeaders();
        headers.put("Authorization",
                "sydatra-merchantIdentifier merchantIdentifier=" + merchantIdentifier + ",merchantSecretKey=" + merchantSecretKey);
        return headers;
    }

    public String getMerchantIdentifier() {
        return merchantIdentifier;
    }
}
