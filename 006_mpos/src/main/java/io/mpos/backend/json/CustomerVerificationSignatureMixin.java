package io.mpos.backend.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Log-only Jackson mix-in for BackendCustomerVerificationSignatureDTO: leaves out the signature image, so that logged JSON does not carry it.
 */
abstract class CustomerVerificationSignatureMixin {

    @JsonIgnore
    abstract String getImage();
}
