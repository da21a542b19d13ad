/*
 * Describes one offline transaction as sent in a batch: identifier, configuration token,
 * card-present data, attachments, status, creation parameters, any refunds and the creation time.
 * Some nested types come from this package and some from the response package, so an offline
 * transaction reuses the online card-present and status shapes. equals and hashCode cover all
 * eight fields, and each nested object is compared by whatever equality its own class defines.
 * Null fields are left out of the JSON.
 */
package io.mpos.shared.processors.sydatra.services.offline.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import io.mpos.shared.processors.sydatra.services.response.dto.BackendExecuteTransactionCardPresentDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendStatusDetailsDTO;

import java.util.List;
import java.util.Objects;

/**
 * An offline transaction as submitted in a batch. configuration is the configuration token it ran
 * under; created is an ISO 8601 date.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendOfflineTransactionDTO {
    private String identifier;
    /**
     * Compared as plain text in equals; nothing here checks it against the tokens of a
     * configuration.
     */
    private String configuration;
    private BackendExecuteTransactionCardPresentDTO cardPresent;
    private BackendOfflineAttachmentsDTO attachments;
    private BackendStatusDetailsDTO statusDetails;
    private BackendTransactionParametersDTO parameters;
    /**
     * List.equals compares element by element, so the same two refunds in reversed order make two
     * transactions unequal. A null list and an empty list also differ: the null one is omitted
     * from the JSON, while the empty one is written as [].
     */
    private List<BackendOfflineRefundTransactionDTO> refundTransactions;
    private String created;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
    }

    public BackendExecuteTransactionCardPresentDTO getCardPresent() {
        return cardPresent;
    }

    public void setCardPresent(BackendExecuteTransactionCardPresentDTO cardPresent) {
        this.cardPresent = cardPresent;
    }

    public BackendOfflineAttachmentsDTO getAttachments() {
        return attachments;
    }

    public void setAttachments(BackendOfflineAttachmentsDTO attachments) {
        this.attachments = attachments;
    }

    public BackendStatusDetailsDTO getStatusDetails() {
        return statusDetails;
    }

    public void setStatusDetails(BackendStatusDetailsDTO statusDetails) {
        this.statusDetails = statusDetails;
    }

    public BackendTransactionParametersDTO getParameters() {
        return parameters;
    }

    public void setParameters(BackendTransactionParametersDTO parameters) {
        this.parameters = parameters;
    }

    public List<BackendOfflineRefundTransactionDTO> getRefundTransactions() {
        return refundTransactions;
    }

    public void setRefundTransactions(List<BackendOfflineRefundTransactionDTO> refundTransactions) {
        this.refundTransactions = refundTransactions;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BackendOfflineTransactionDTO that = (BackendOfflineTransactionDTO) o;
        // attachments goes through Objects.equals, and BackendOfflineAttachmentsDTO keeps Object's
        // equals. This part therefore holds only when both sides hold the same attachments
        // instance or both hold null.
        return Objects.equals(identifier, that.identifier)
                && Objects.equals(configuration, that.configuration)
                && Objects.equals(cardPresent, that.cardPresent)
                && Objects.equals(attachments, that.attachments)
                && Objects.equals(statusDetails, that.statusDetails)
                && Objects.equals(parameters, that.parameters)
                && Objects.equals(refundTransactions, that.refundTransactions)
                && Objects.equals(created, that.created);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields as equals, so equal transactions share a hash. If a listed
        // field is changed after the transaction is added to a hash set, the entry stays filed
        // under its old hash.
        return Objects.hash(identifier, configuration, cardPresent, attachments, statusDetails, parameters, refundTransactions, created);
    }

    @Override
    public String toString() {
        return "BackendOfflineTransactionDTO{" +
                "identifier=" + identifier +
                ", configuration=" + configuration +
                ", cardPresent=" + cardPresent +
                ", attachments=" + attachments +
                ", statusDetails=" + statusDetails +
                ", parameters=" + parameters +
                ", refundTransactions=" + refundTransactions +
                ", created=" + created +
                '}';
    }
}
