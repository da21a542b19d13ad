/*
 * Holds the data part of a transaction service response: an identifier, an expiry date, the
 * transaction, and nested scheme, DCC, processing-option and reader-whitelist objects. The fields
 * are package-private and have plain getters and setters, so a JSON mapper or code in the same
 * package fills them. Nothing is validated or copied. Unlike the other classes here, it defines no
 * equals, hashCode or toString, so two instances compare by identity.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;
import java.util.List;

public class BackendTransactionResponseDataDTO {
    String identifier;
    Date validUntil;
    BackendTransactionDTO transaction;
    BackendSchemeConfigDTO schemeConfig;
    BackendDccOptionsDTO dccOptions;
    BackendProcessingOptionsDTO processingOptions;
    /**
     * contentAs makes Jackson build each element of the list as a BackendWhiteListReaderDTO when
     * it reads the JSON array.
     */
    @JsonDeserialize(contentAs = BackendWhiteListReaderDTO.class)
    List<BackendWhiteListReaderDTO> whitelistReaders;

    public String getIdentifier() {
        return this.identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * The stored Date is returned as it is, so a caller that mutates it also changes this DTO.
     */
    public Date getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(Date validUntil) {
        this.validUntil = validUntil;
    }

    public BackendTransactionDTO getTransaction() {
        return this.transaction;
    }

    public void setTransaction(BackendTransactionDTO transaction) {
        this.transaction = transaction;
    }

    public BackendSchemeConfigDTO getSchemeConfig() {
        return this.schemeConfig;
    }

    public void setSchemeConfig(BackendSchemeConfigDTO schemeConfig) {
        this.schemeConfig = schemeConfig;
    }

    /**
     * The stored list itself is returned, so adding to it or removing from it changes this object.
     */
    public List<BackendWhiteListReaderDTO> getWhiteListReaders() {
        return whitelistReaders;
    }

    public void setWhiteListReaders(List<BackendWhiteListReaderDTO> whiteListReader) {
        this.whitelistReaders = whiteListReader;
    }

    public BackendProcessingOptionsDTO getProcessingOptions() {
        return processingOptions;
    }

    public void setProcessingOptions(BackendProcessingOptionsDTO processingOptions) {
        this.processingOptions = processingOptions;
    }

    public BackendDccOptionsDTO getDccOptions() {
        return dccOptions;
    }

    public void setDccOptions(BackendDccOptionsDTO dccOptions) {
        this.dccOptions = dccOptions;
    }
}
