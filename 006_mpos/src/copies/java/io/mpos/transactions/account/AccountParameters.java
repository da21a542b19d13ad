/*
 * Holds a shopper account identifier, a payment details source and a payment details scheme,
 * exposed only through getters. The values are copied in once by package-visible constructors,
 * each reading them from one kind of builder object. The nested Builder is the entry point: it
 * hands out a fresh wallet, alternative payment method or token builder, and those builders lead
 * to the constructors below.
 */
package io.mpos.transactions.account;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;

import java.io.Serializable;

public class AccountParameters implements Serializable {

    private String shopperAccountIdentifier;
    private PaymentDetailsSource source;
    private PaymentDetailsScheme scheme;

    /**
     * With this no-argument constructor private, code outside the package can obtain instances
     * only through the builder-based constructors.
     */
    private AccountParameters() {
    }

    AccountParameters(DefaultWalletBuilder walletBuilder) {
        this.scheme = walletBuilder.scheme;
        this.source = walletBuilder.source;
        this.shopperAccountIdentifier = walletBuilder.shopperAccountIdentifier;
    }

    AccountParameters(DefaultTokenBuilder tokenBuilder) {
        this.scheme = tokenBuilder.paymentDetailsScheme;
        // The token path never reads a source from its builder: the source is always MANUAL. The
        // scheme comes from the builder's paymentDetailsScheme field.
        this.source = PaymentDetailsSource.MANUAL;
        this.shopperAccountIdentifier = tokenBuilder.shopperAccountIdentifier;
    }

    AccountParameters(AlternativePaymentMethodBuilder alternativePaymentMethodBuilder) {
        this.scheme = alternativePaymentMethodBuilder.scheme;
        this.source = alternativePaymentMethodBuilder.source;
        this.shopperAccountIdentifier = alternativePaymentMethodBuilder.shopperAccountIdentifier;
    }

    public String getShopperAccountIdentifier() {
        return shopperAccountIdentifier;
    }

    public PaymentDetailsScheme getScheme() {
        return scheme;
    }

    public PaymentDetailsSource getSource() {
        return source;
    }

    /**
     * Each method returns a new builder object on every call, so separate chains share no state.
     */
    public static class Builder {

        public WalletBuilder wallet() {
            return new WalletBuilder();
        }

        public AlternativePaymentMethodBuilder alternativePaymentMethod() {
            return new AlternativePaymentMethodBuilder();
        }

        public TokenBuilder token() {
            return new TokenBuilder();
        }

    }

}
