/*
 * Holds two strings about the shopper, identifier and email, each null until its setter runs.
 * toString prints the email as stored, unquoted.
 */
package io.sydatra.payserver.bridge.model.message.transaction;

/**
 * The shopper the transaction belongs to.
 */
public class ShopperDetailsData {
    private String identifier;
    private String email;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public String toString() {
        return "ShopperDetailsData{" +
                "identifier=" + identifier +
                ", email=" + email +
                '}';
    }
}
