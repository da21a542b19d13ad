/*
 * Holds the merchant's public name, the parts of the postal address, contact text, extra
 * information and a map of acquirer identifiers, all filled by Jackson from the configuration
 * data. No field is checked or required, and any field left null is omitted when the object is
 * written.
 */
package io.mpos.shared.processors.sydatra.services.offline.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;

/**
 * Merchant details of an offline configuration. Acquirer identifiers are keyed by scheme string.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendConfigurationMerchantDetailsDTO {
    private String publicName;
    private String address;
    private String zip;
    private String city;
    private String country;
    private String contact;
    private String additionalInformation;
    /**
     * Keys are scheme strings and values are the acquirer identifier for that scheme. Looking up a
     * scheme the map lacks gives null from get. The setter stores the given map reference and the
     * getter returns it unchanged, so the caller and this DTO share one map.
     */
    private Map<String, String> acquirerIds;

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

    public Map<String, String> getAcquirerIds() {
        return acquirerIds;
    }

    public void setAcquirerIds(Map<String, String> acquirerIds) {
        this.acquirerIds = acquirerIds;
    }

    @Override
    public String toString() {
        // Prints every field, the map through its own toString, for example acquirerIds={a=1}, so
        // the text is only as ordered as the map implementation keeps it.
        return "BackendConfigurationMerchantDetailsDTO{" +
                "publicName=" + publicName +
                ", address=" + address +
                ", zip=" + zip +
                ", city=" + city +
                ", country=" + country +
                ", contact=" + contact +
                ", additionalInformation=" + additionalInformation +
                ", acquirerIds=" + acquirerIds +
                '}';
    }
}
