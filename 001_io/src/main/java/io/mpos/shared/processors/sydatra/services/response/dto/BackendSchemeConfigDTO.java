package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The scheme configuration block of a transaction response; no field of it is read.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendSchemeConfigDTO {

    @Override
    public String toString() {
        return "BackendSchemeConfigDTO{}";
    }
}
