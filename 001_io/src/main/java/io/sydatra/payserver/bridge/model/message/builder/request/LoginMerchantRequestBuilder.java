/*
 * Carries the tag, provider mode and merchant credentials of a login request. Everything is set
 * once in the constructor, and build passes the builder itself to a new MasterMessage.
 */
package io.sydatra.payserver.bridge.model.message.builder.request;

import io.mpos.provider.ProviderMode;
import io.sydatra.payserver.bridge.model.message.MasterMessage;

public class LoginMerchantRequestBuilder {
    private String tag;
    private ProviderMode providerMode;
    private String merchantIdentifier;
    /**
     * Held as the plain String passed to the constructor and returned unchanged by
     * getMerchantSecret.
     */
    private String merchantSecret;

    public LoginMerchantRequestBuilder(String tag, ProviderMode providerMode, String merchantIdentifier, String merchantSecret) {
        this.tag = tag;
        this.providerMode = providerMode;
        this.merchantIdentifier = merchantIdentifier;
        this.merchantSecret = merchantSecret;
    }

    public MasterMessage build() {
        return new MasterMessage(this);
    }

    public String getTag() {
        return tag;
    }

    public ProviderMode getProviderMode() {
        return providerMode;
    }

    public String getMerchantIdentifier() {
        return merchantIdentifier;
    }

    public String getMerchantSecret() {
        return merchantSecret;
    }
}
