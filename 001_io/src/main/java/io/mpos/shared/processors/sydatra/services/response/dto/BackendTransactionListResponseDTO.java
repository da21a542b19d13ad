/*
 * Has the same envelope shape as the single-transaction response, except that data holds a list of
 * transactions and _embedded binds to the list variant of the embedded object. Every field may be
 * null when the JSON omits it.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class BackendTransactionListResponseDTO {

    String status;

    List<BackendTransactionDTO> data;

    @JsonProperty("_embedded")
    BackendTransactionResponseEmbeddedListsDTO embedded;


    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<BackendTransactionDTO> getData() {
        return data;
    }

    public void setData(List<BackendTransactionDTO> data) {
        this.data = data;
    }

    public BackendTransactionResponseEmbeddedListsDTO getEmbedded() {
        return embedded;
    }

    public void setEmbedded(BackendTransactionResponseEmbeddedListsDTO embedded) {
        this.embedded = embedded;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BackendTransactionListResponseDTO dto = (BackendTransactionListResponseDTO) o;

        if (status != null ? !status.equals(dto.status) : dto.status != null) return false;
        // List.equals is order-sensitive, so the same transactions in a different order make two
        // responses unequal. An empty list and a null list are also unequal.
        if (data != null ? !data.equals(dto.data) : dto.data != null) return false;
        return embedded != null ? embedded.equals(dto.embedded) : dto.embedded == null;

    }

    @Override
    public int hashCode() {
        // List.hashCode combines the element hashes in order, and an empty list hashes to 1 while
        // null contributes 0. With only an empty data list set, the result is 31.
        int result = status != null ? status.hashCode() : 0;
        result = 31 * result + (data != null ? data.hashCode() : 0);
        result = 31 * result + (embedded != null ? embedded.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "BackendTransactionListResponseDTO{" +
                "status='" + status + '\'' +
                ", data=" + data +
                ", embedded=" + embedded +
                '}';
    }
}
