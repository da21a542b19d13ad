/*
 * Carries the batch submission body: one batch identifier and the list of offline transactions,
 * each written by its own DTO. Under NON_NULL inclusion a null list leaves the transactions key
 * out, while an empty list is written as [].
 */
package io.mpos.shared.processors.sydatra.services.offline.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Body of the offline batch submission: the batch identifier and the offline transactions.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendBatchSubmissionRequestDTO {
    private String identifier;
    private List<BackendOfflineTransactionDTO> transactions;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public List<BackendOfflineTransactionDTO> getTransactions() {
        return transactions;
    }

    public void setTransactions(List<BackendOfflineTransactionDTO> transactions) {
        this.transactions = transactions;
    }

    @Override
    public String toString() {
        // Each nested transaction prints through its own toString, so the text grows with the size
        // of the batch.
        return "BackendBatchSubmissionRequestDTO{" +
                "identifier=" + identifier +
                ", transactions=" + transactions +
                '}';
    }
}
