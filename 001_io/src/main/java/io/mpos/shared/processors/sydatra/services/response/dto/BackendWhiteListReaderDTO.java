/*
 * Describes one whitelisted reader by identifier, model and status strings, with further details
 * held in a BackendWhiteListReaderDetailsDTO. Jackson fills it through setters and drops null
 * fields on output.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A whitelisted reader.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendWhiteListReaderDTO {
    private String identifier;
    private String model;
    private String status;
    /**
     * Details nest two levels deeper: the details object carries the required software,
     * configuration and firmware, and each of these is a version with a map of files.
     */
    private BackendWhiteListReaderDetailsDTO details;

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public BackendWhiteListReaderDetailsDTO getDetails() {
        return details;
    }

    public void setDetails(BackendWhiteListReaderDetailsDTO details) {
        this.details = details;
    }

    @Override
    public String toString() {
        return "BackendWhiteListReaderDTO{" +
                "identifier=" + identifier +
                ", model=" + model +
                ", status=" + status +
                ", details=" + details +
                '}';
    }
}
