/*
 * Holds processing details from a backend response: a timestamp kept as a plain string, the
 * session creation time as a Date, a session identifier, a status and an identifier. All five
 * fields take part in equals, hashCode and toString, and each check handles null.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import java.util.Date;

public class BackendProcessingDetailsDTO {

    /**
     * timestamp stays a String and is compared as text, so two different spellings of the same
     * instant are not equal, unlike sessionCreated.
     */
    String timestamp;
    /**
     * Date.equals compares millisecond values, so sessionCreated matches whenever both dates name
     * the same instant.
     */
    Date sessionCreated;
    String sessionIdentifier;
    String status;
    String identifier;

    public BackendProcessingDetailsDTO() {

    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Date getSessionCreated() {
        return sessionCreated;
    }

    public void setSessionCreated(Date sessionCreated) {
        this.sessionCreated = sessionCreated;
    }

    public String getSessionIdentifier() {
        return sessionIdentifier;
    }

    public void setSessionIdentifier(String sessionIdentifier) {
        this.sessionIdentifier = sessionIdentifier;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The getClass comparison means an instance of a subclass never matches.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }

        BackendProcessingDetailsDTO other = (BackendProcessingDetailsDTO) obj;

        // Null-safe checks run in alphabetical field order, starting with identifier, and any
        // mismatch returns false.
        if (identifier != null ? !identifier.equals(other.identifier) : other.identifier != null) {
            return false;
        }
        if (sessionCreated != null ? !sessionCreated.equals(other.sessionCreated) : other.sessionCreated != null) {
            return false;
        }
        if (sessionIdentifier != null ? !sessionIdentifier.equals(other.sessionIdentifier) : other.sessionIdentifier != null) {
            return false;
        }
        if (status != null ? !status.equals(other.status) : other.status != null) {
            return false;
        }
        if (timestamp != null ? !timestamp.equals(other.timestamp) : other.timestamp != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the hash of timestamp and folds in the other four fields by 31 in
        // declaration order; when every field is null the hash is 0.
        int result = timestamp != null ? timestamp.hashCode() : 0;
        result = 31 * result + (sessionCreated != null ? sessionCreated.hashCode() : 0);
        result = 31 * result + (sessionIdentifier != null ? sessionIdentifier.hashCode() : 0);
        result = 31 * result + (status != null ? status.hashCode() : 0);
        result = 31 * result + (identifier != null ? identifier.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // sessionCreated is printed unquoted through Date.toString, while the string fields appear
        // in single quotes.
        return "BackendProcessingDetailsDTO{" +
                "timestamp='" + timestamp + '\'' +
                ", sessionCreated=" + sessionCreated +
                ", sessionIdentifier='" + sessionIdentifier + '\'' +
                ", status='" + status + '\'' +
                ", identifier='" + identifier + '\'' +
                '}';
    }
}
