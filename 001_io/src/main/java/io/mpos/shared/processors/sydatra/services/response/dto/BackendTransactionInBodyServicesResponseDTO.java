/*
 * Wraps one backend transaction response: a status string, a single transaction under data, and
 * the object found under the JSON key _embedded. Jackson reaches the package-private fields
 * through the public accessors. equals, hashCode and toString all cover the same three fields.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BackendTransactionInBodyServicesResponseDTO {

    String status;

    BackendTransactionDTO data;

    /**
     * Binds the JSON key _embedded to this field and its getEmbedded/setEmbedded pair. Without the
     * annotation Jackson would look for the key embedded.
     */
    @JsonProperty("_embedded")
    BackendTransactionResponseEmbeddedDTO embedded;


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public BackendTransactionDTO getData() {
        return data;
    }

    public void setData(BackendTransactionDTO data) {
        this.data = data;
    }

    public BackendTransactionResponseEmbeddedDTO getEmbedded() {
        return embedded;
    }

    public void setEmbedded(BackendTransactionResponseEmbeddedDTO embedded) {
        this.embedded = embedded;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendTransactionInBodyServicesResponseDTO dto = (BackendTransactionInBodyServicesResponseDTO) o;

        if (status != null ? !status.equals(dto.status) : dto.status != null) return false;
        if (data != null ? !data.equals(dto.data) : dto.data != null) return false;
        return embedded != null ? embedded.equals(dto.embedded) : dto.embedded == null;

    }

    @Override
    public int hashCode() {
        int result = status != null ? status.hashCode() : 0;
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + (embedded != null ? embedded.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // A null status prints as status='null', which is the same text a literal string "null"
        // would produce.
        return "BackendTransactionInBodyServicesResponseDTO{" +
                "status='" + status + '\'' +
                ", data=" + data +
                ", embedded=" + embedded +
                '}';
    }
}
