/*
 * Carries a shopper account identifier together with a payment details scheme and source. One of
 * two package-level builder constructors fills these values once, and afterwards they are only
 * read through getters. The wallet path copies scheme and source from its builder. The token path
 * takes the scheme from its builder and always sets the source to MANUAL. The nested Builder hands
 * out a new WalletBuilder or TokenBuilder on each call.
 */
package io.mpos.transactions.account;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;

import java.io.Serializable;

public class AccountParameters implements Serializable {
    private String mShopperAccountIdentifier;
    private PaymentDetailsScheme mScheme;
    private PaymentDetailsSource mSource;

    @SuppressWarnings("unused")
    private AccountParameters() {
    }

    AccountParameters(DefaultWalletBuilder builder) {
        this.mScheme = builder.scheme;
        this.mSource = builder.source;
        this.mShopperAccountIdentifier = builder.shopperAccountIdentifier;
    }

    AccountParameters(DefaultTokenBuilder builder) {
        this.mScheme = builder.paymentDetailsScheme;
        this.mSource = PaymentDetailsSource.MANUAL;
        this.mShopperAccountIdentifier = builder.shopperAccountIdentifier;
    }

    public String getShopperAccountIdentifier() { return mShopperAccountIdentifier; }

    public PaymentDetailsScheme getScheme() { return mScheme; }

    public PaymentDetailsSource getSource() { return mSource; }

    public static class Builder {
        public WalletBuilder wallet() {
            return new WalletBuilder();
        }

        public TokenBuilder token() {
            return new TokenBuilder();
        }
    }
}
