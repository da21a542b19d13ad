package io.mpos.backend.json;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Log-only Jackson mix-in for BackendAccessoryFileDTO: leaves out the file content, so that logged JSON does not carry it.
 */
abstract class AccessoryFileMixin {

    @JsonIgnore
    abstract String getData();
}
