/*
 * Request body that pairs a data string with its KSN. Both are set only in the constructor and
 * read through getters, so the pair stays fixed once built. A null value is omitted from the JSON
 * under NON_NULL.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Body of the reader session authentication: the MAC or challenge data and its KSN.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendSessionAuthenticationAccessoryServicePayloadDTO {
    private String data;
    private String ksn;

    public BackendSessionAuthenticationAccessoryServicePayloadDTO(String data, String ksn) {
        this.data = data;
        this.ksn = ksn;
    }

    public String getData() {
        return data;
    }

    public String getKsn() {
        return ksn;
    }

    @Override
    public String toString() {
        return "BackendSessionAuthenticationAccessoryServicePayloadDTO{" +
                "data=" + data +
                ", ksn=" + ksn +
                '}';
    }
}
