/*
 * Holds the backend's answer to a batch submission: a status string and a nested data object. That
 * object's list is typed with the response transaction DTO, not the offline DTO sent in the
 * request, so what comes back has a different shape from what went out. The nesting mirrors the
 * JSON path data.transactions, and either level stays null when the backend omits it.
 */
package io.mpos.shared.processors.sydatra.services.offline.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionDTO;

import java.util.List;

/**
 * Answer to a batch submission. The data holds the transactions as the backend took them in.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendBatchSubmissionResponseDTO {
    private String status;
    private BatchDataDTO data;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public BatchDataDTO getData() {
        return data;
    }

    public void setData(BatchDataDTO data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "BackendBatchSubmissionResponseDTO{" +
                "status=" + status +
                ", data=" + data +
                '}';
    }

    /**
     * The class is static, so Jackson can create it without an outer instance; any key other than
     * transactions has no field to land in.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class BatchDataDTO {
        private List<BackendTransactionDTO> transactions;

        public List<BackendTransactionDTO> getTransactions() {
            return transactions;
        }

        public void setTransactions(List<BackendTransactionDTO> transactions) {
            this.transactions = transactions;
        }

        @Override
        public String toString() {
            return "BatchDataDTO{" +
                    "transactions=" + transactions +
                    '}';
        }
    }
}
