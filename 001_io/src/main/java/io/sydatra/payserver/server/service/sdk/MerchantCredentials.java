package io.sydatra.payserver.server.service.sdk;

/**
 * The merchant identifier and secret an SDK provider logs in with.
 */
public class MerchantCredentials {
    private final String merchantIdentifier;
    private final String merchantSecret;

    public MerchantCredentials(String merchantIdentifier, String merchantSecret) {
        this.merchantIdentifier = merchantIdentifier;
        this.merchantSecret = merchantSecret;
    }

    public String getMerchantIdentifier() {
        return merchantIdentifier;
    }

    public String getMerchantSecret() {
        return merchantSecret;
    }
}
