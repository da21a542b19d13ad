/*
 * Models the top-level envelope of a transaction service response: a status string, the data
 * object, and the embedded receipts and logging. Deserialization fills the three fields. equals,
 * hashCode and toString combine them, and the data part carries only identity semantics.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BackendTransactionServicesResponseDTO {
    String status;
    BackendTransactionResponseDataDTO data;
    /**
     * The JSON key "_embedded" differs from the Java field name, so it is mapped explicitly here.
     */
    @JsonProperty("_embedded")
    BackendTransactionResponseEmbeddedDTO embedded;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public BackendTransactionResponseDataDTO getData() {
        return data;
    }

    public void setData(BackendTransactionResponseDataDTO data) {
        this.data = data;
    }

    public BackendTransactionResponseEmbeddedDTO getEmbedded() {
        return embedded;
    }

    public void setEmbedded(BackendTransactionResponseEmbeddedDTO embedded) {
        this.embedded = embedded;
    }

    /**
     * BackendTransactionResponseDataDTO does not override equals, so data compares by reference.
     * Two envelopes parsed separately are equal only if both have null data.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendTransactionServicesResponseDTO that = (BackendTransactionServicesResponseDTO) o;

        if (status != null ? !status.equals(that.status) : that.status != null) return false;
        if (data != null ? !data.equals(that.data) : that.data != null) return false;
        return embedded != null ? embedded.equals(that.embedded) : that.embedded == null;
    }

    /**
     * Like equals, this uses the identity hash of data. A null status, data or embedded field adds
     * 0 before the next multiply by 31.
     */
    @Override
    public int hashCode() {
        int result;
        result = (status != null ? status.hashCode() : 0);
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + (embedded != null ? embedded.hashCode() : 0);
        return result;
    }

    /**
     * The status is quoted in the output, while data prints with Object's default
     * class-name-and-hash form.
     */
    @Override
    public String toString() {
        return "BackendTransactionServicesResponseDTO{" +
                "status='" + status + '\'' +
                ", data=" + data +
                ", embedded=" + embedded +
                '}';
    }
}
