/*
 * Maps shopper account details, namely account identifier, source and scheme, between the SDK's
 * AccountParameters and a settable bean. The static factory copies the three values out of SDK
 * parameters, and asSdkAccountParameters builds SDK parameters back from them, supporting only the
 * ALIPAY scheme, which it builds as a wallet.
 */
package io.sydatra.payserver.bridge.model.message.request.executetransaction;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.transactions.account.AccountParameters;

import javax.validation.constraints.NotNull;

import org.hibernate.validator.constraints.NotBlank;

public class ExecuteTransactionRequestAccountParameters {

    @NotBlank
    private String shopperAccountIdentifier;

    @NotNull
    private PaymentDetailsSource source;

    @NotNull
    private PaymentDetailsScheme scheme;

    /**
     * Copies the values as they are, without checking them against the field constraints or
     * against the schemes asSdkAccountParameters accepts, so an unsupported scheme only fails when
     * it is converted back.
     */
    public static ExecuteTransactionRequestAccountParameters createExecuteTransactionAccountRequestParameters(AccountParameters sdkAccountParameters) {
        ExecuteTransactionRequestAccountParameters executeTransactionRequestAccountParameters = new ExecuteTransactionRequestAccountParameters();
        executeTransactionRequestAccountParameters.setShopperAccountIdentifier(sdkAccountParameters.getShopperAccountIdentifier());
        executeTransactionRequestAccountParameters.setSource(sdkAccountParameters.getSource());
        executeTransactionRequestAccountParameters.setScheme(sdkAccountParameters.getScheme());
        return executeTransactionRequestAccountParameters;
    }

    public String getShopperAccountIdentifier() {
        return shopperAccountIdentifier;
    }

    public void setShopperAccountIdentifier(String shopperAccountIdentifier) {
        this.shopperAccountIdentifier = shopperAccountIdentifier;
    }

    public PaymentDetailsSource getSource() {
        return source;
    }

    public void setSource(PaymentDetailsSource source) {
        this.source = source;
    }

    public PaymentDetailsScheme getScheme() {
        return scheme;
    }

    public void setScheme(PaymentDetailsScheme scheme) {
        this.scheme = scheme;
    }

    public AccountParameters asSdkAccountParameters() {
        // Switching on a null scheme throws NullPointerException before any case is tried, so a
        // scheme left unset fails here rather than with the IllegalArgumentException below.
        switch (scheme) {
            case ALIPAY:
                return new AccountParameters.Builder()
                        .wallet()
                        .alipay()
                        .shopperAccountIdentifier(PaymentDetailsSource.valueOf(source.toString()), getShopperAccountIdentifier())
                        .build();
            default:
                throw new IllegalArgumentException("Execute transaction request cannot be created with " + scheme + " account parameters.");

        }
    }
}
