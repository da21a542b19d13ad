/*
 * Mutable holder for a merchant's public name, address parts, contact and additional information,
 * plus an acquirer identifier per PaymentDetailsScheme. Every value is set and read through plain
 * accessors with no checks, and unset fields stay null. Unlike the DTOs, it carries no Jackson
 * annotation.
 */
package io.mpos.shared.provider.configuration;

import io.mpos.paymentdetails.PaymentDetailsScheme;

import java.util.Map;

/**
 * The merchant's details printed on receipts, with the acquirer identifier per card scheme.
 */
public class MerchantDetails {

    private String publicName;
    private String address;
    private String zip;
    private String city;
    private String country;
    private String contact;
    private String additionalInformation;
    /**
     * Keyed by PaymentDetailsScheme, so each scheme holds at most one acquirer identifier; for a
     * scheme with no entry, get returns null.
     */
    private Map<PaymentDetailsScheme, String> acquirerIdentifiers;

    public String getPublicName() {
        return publicName;
    }

    public void setPublicName(String publicName) {
        this.publicName = publicName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getAdditionalInformation() {
        return additionalInformation;
    }

    public void setAdditionalInformation(String additionalInformation) {
        this.additionalInformation = additionalInformation;
    }

    /**
     * Returns the stored map itself, so changes made through the result alter this object's map.
     */
    public Map<PaymentDetailsScheme, String> getAcquirerIdentifiers() {
        return acquirerIdentifiers;
    }

    /**
     * Keeps the caller's map reference; passing null leaves the map null.
     */
    public void setAcquirerIdentifiers(Map<PaymentDetailsScheme, String> acquirerIdentifiers) {
        this.acquirerIdentifiers = acquirerIdentifiers;
    }
}
