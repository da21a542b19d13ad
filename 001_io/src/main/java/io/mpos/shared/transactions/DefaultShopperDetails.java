/*
 * A mutable holder of a shopper's email and identifier that implements ShopperDetails, filled
 * either field by field through the setters or all at once from another ShopperDetails.
 */
package io.mpos.shared.transactions;

import io.mpos.transactions.ShopperDetails;

public class DefaultShopperDetails implements ShopperDetails {

    private String mEmail;
    private String mIdentifier;

    @Override
    public String getEmail() {
        return mEmail;
    }

    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setIdentifier(String identifier) {
        mIdentifier = identifier;
    }

    /**
     * Overwrites both fields, nulls included, so this is a full copy rather than a fill-in of
     * missing values; a null argument throws NullPointerException.
     */
    public void mergeWithShopperDetails(ShopperDetails shopperDetails) {
        mEmail = shopperDetails.getEmail();
        mIdentifier = shopperDetails.getIdentifier();
    }

    @Override
    public String toString() {
        return "DefaultShopperDetails{" +
                "mIdentifier='" + mIdentifier + '\'' +
                ", mEmail='" + mEmail + '\'' +
                '}';
    }
}
