package io.mpos.shared.transactions;

/**
 * The address the shopper entered for the address verification (AVS) of a MOTO payment.
 */
public class DefaultAvsDetails {

    private String postcode;
    private String street;

    public String getPostcode() {
        return postcode;
    }

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }
}
