package io.mpos.backend.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Log-only Jackson mix-in for BackendOfflineSignatureDTO: leaves out the signature image data, so that logged JSON does not carry it.
 */
abstract class OfflineSignatureMixin {

    @JsonIgnore
    abstract String getData();
}
