/*
 * Holds wallet payment details: a scheme, a source and a shopper account identifier. Because of
 * NON_NULL, any unset field is left out of the JSON it produces. equals and hashCode cover all
 * three fields, so instances behave as values.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendTransactionWalletDTO {
    private PaymentDetailsScheme scheme;
    private PaymentDetailsSource source;
    private String shopperAccountIdentifier;

    public PaymentDetailsScheme getScheme() {
        return scheme;
    }

    public void setScheme(PaymentDetailsScheme scheme) {
        this.scheme = scheme;
    }

    public PaymentDetailsSource getSource() {
        return source;
    }

    public void setSource(PaymentDetailsSource source) {
        this.source = source;
    }

    public String getShopperAccountIdentifier() {
        return shopperAccountIdentifier;
    }

    public void setShopperAccountIdentifier(String shopperAccountIdentifier) {
        this.shopperAccountIdentifier = shopperAccountIdentifier;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendTransactionWalletDTO that = (BackendTransactionWalletDTO) o;

        // The scheme and source are compared by reference with != rather than through equals. Both
        // null counts as equal.
        if (scheme != that.scheme) return false;
        if (source != that.source) return false;
        return shopperAccountIdentifier != null ? shopperAccountIdentifier.equals(that.shopperAccountIdentifier) : that.shopperAccountIdentifier == null;
    }

    @Override
    public int hashCode() {
        // A null field contributes 0. With only the shopper account identifier set to "A", the
        // result is 0, then 31*0 = 0, then 31*0 + 65 = 65.
        int result = (scheme != null ? scheme.hashCode() : 0);
        result = 31 * result + (source != null ? source.hashCode() : 0);
        result = 31 * result + (shopperAccountIdentifier != null ? shopperAccountIdentifier.hashCode() : 0);
        return result;
    }

    /**
     * The shopper account identifier is printed in full, so this output is not masked when it is
     * logged.
     */
    @Override
    public String toString() {
        return "BackendTransactionWalletDTO{" +
                "scheme=" + scheme +
                ", source=" + source +
                ", shopperAccountIdentifier='" + shopperAccountIdentifier + '\'' +
                '}';
    }
}
