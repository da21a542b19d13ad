/*
 * Holds a shopper's email and identifier as two independent strings set through setters. Neither
 * is checked, a null one is dropped from JSON output, and toString writes both values out in full.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Shopper details of a transaction.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendShopperDetailsDTO {
    private String email;
    private String identifier;

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public String toString() {
        return "BackendShopperDetailsDTO{" +
                "email=" + email +
                ", identifier=" + identifier +
                '}';
    }
}
