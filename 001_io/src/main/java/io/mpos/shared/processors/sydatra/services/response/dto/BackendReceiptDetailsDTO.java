/*
 * Holds the receipt details of a transaction, an authorization code and a nested EMV entity, and
 * compares instances by value across both levels.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

/**
 * Receipt details of a transaction.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendReceiptDetailsDTO {
    private String authorizationCode;
    private BackendReceiptDetailsEntityDTO emv;

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public void setAuthorizationCode(String authorizationCode) {
        this.authorizationCode = authorizationCode;
    }

    public BackendReceiptDetailsEntityDTO getEmv() {
        return emv;
    }

    public void setEmv(BackendReceiptDetailsEntityDTO emv) {
        this.emv = emv;
    }

    /**
     * Two details objects match when their class is the same, their codes match under
     * Objects.equals, and their nested emv objects match through their own equals, which checks
     * all four EMV strings.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BackendReceiptDetailsDTO that = (BackendReceiptDetailsDTO) o;
        return Objects.equals(authorizationCode, that.authorizationCode)
                && Objects.equals(emv, that.emv);
    }

    /**
     * Combines the code with the hash of the nested emv object, so equal details give equal
     * hashes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(authorizationCode, emv);
    }

    @Override
    public String toString() {
        return "BackendReceiptDetailsDTO{" +
                "authorizationCode=" + authorizationCode +
                ", emv=" + emv +
                '}';
    }
}
