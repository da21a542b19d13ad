/*
 * Describes how a customer confirmed a payment: a type string and an optional nested signature
 * object. Jackson fills both through the setters. NON_NULL drops a null signature, so a
 * verification without one carries only its type in the JSON.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The customer verification of a payment.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendCustomerVerificationDTO {
    private String type;
    private BackendCustomerVerificationSignatureDTO signature;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BackendCustomerVerificationSignatureDTO getSignature() {
        return signature;
    }

    public void setSignature(BackendCustomerVerificationSignatureDTO signature) {
        this.signature = signature;
    }

    @Override
    public String toString() {
        return "BackendCustomerVerificationDTO{" +
                "type=" + type +
                ", signature=" + signature +
                '}';
    }
}
