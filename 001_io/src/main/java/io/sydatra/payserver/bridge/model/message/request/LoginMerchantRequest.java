/*
 * Holds merchant login credentials, with constraints checked by Bean Validation: providerMode must
 * be non-null, and the identifier and secret must not be blank. The setters do no checking
 * themselves, so the constraints take effect only when a validator runs on the object.
 */
package io.sydatra.payserver.bridge.model.message.request;

import io.mpos.provider.ProviderMode;
import io.sydatra.payserver.bridge.log.LogUtils;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;

public class LoginMerchantRequest {
    @NotNull
    private ProviderMode providerMode;
    @NotBlank
    private String merchantIdentifier;
    @NotBlank
    private String merchantSecret;

    public ProviderMode getProviderMode() {
        return providerMode;
    }

    public void setProviderMode(ProviderMode providerMode) {
        this.providerMode = providerMode;
    }

    public String getMerchantIdentifier() {
        return merchantIdentifier;
    }

    public void setMerchantIdentifier(String merchantIdentifier) {
        this.merchantIdentifier = merchantIdentifier;
    }

    public String getMerchantSecret() {
        return merchantSecret;
    }

    public void setMerchantSecret(String merchantSecret) {
        this.merchantSecret = merchantSecret;
    }

    /**
     * The secret is masked using only its length. An unset merchantSecret is printed as null.
     */
    @Override
    public String toString() {
        // The identifier and provider mode are printed in clear, and only the secret is masked.
        return "LoginMerchantRequest{" +
                "providerMode=" + providerMode +
                ", merchantIdentifier='" + merchantIdentifier + '\'' +
                ", merchantSecret='" + (merchantSecret == null ? null : LogUtils.maskPassword(merchantSecret.length())) + '\'' +
                '}';
    }

}
