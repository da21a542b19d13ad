package io.mpos.transactions.account;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;

public class DefaultWalletBuilder {

    PaymentDetailsSource source;
    String shopperAccountIdentifier;
    PaymentDetailsScheme scheme;

    /**
     * Package-private, so the scheme is fixed when the builder is created and cannot be changed
     * afterwards.
     */
    DefaultWalletBuilder(final PaymentDetailsScheme scheme) {
        this.scheme = scheme;
    }

    /**
     * Sets the shopper account identifier, always together with its source.
     * @param source the source of the payment details stored in the shopper account
     * @param shopperAccountIdentifier identifier of the account
     * @return ourselves, for fluent use
     */
    public DefaultWalletBuilder shopperAccountIdentifier(final PaymentDetailsSource source,
                                                         final String shopperAccountIdentifier) {
        this.source = source;
        this.shopperAccountIdentifier = shopperAccountIdentifier;
        return this;
    }

    /**
     * Builds the actual AccountParameters object.
     * @return built AccountParameters object
     */
    public AccountParameters build() {
        // If shopperAccountIdentifier was never called, both source and identifier are null in the
        // result.
        return new AccountParameters(this);
    }
}
