/*
 * Wraps one DccStatusDetails value so it can serve as the DCC part of a transaction payload;
 * equality, hashing and the text form all depend on that single field.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import io.mpos.transactions.DccStatusDetails;

public class BackendDccStatusDTO {

    private DccStatusDetails statusDetails;

    public BackendDccStatusDTO() { }

    public DccStatusDetails getStatusDetails() {
        return statusDetails;
    }

    public void setStatusDetails(DccStatusDetails statusDetails) {
        this.statusDetails = statusDetails;
    }

    @Override
    public int hashCode() {
        int result = 0;
        // The hash is simply that of statusDetails, or 0 when it is null, which keeps it
        // consistent with equals, since equals compares only this field.
        result = statusDetails != null ? statusDetails.hashCode() : 0;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) { return false; }

        BackendDccStatusDTO other = (BackendDccStatusDTO) obj;

        // Null-safe: two instances with null statusDetails are equal, one null against a non-null
        // is a mismatch, otherwise DccStatusDetails' own equals decides.
        if (statusDetails != null ? !statusDetails.equals(other.statusDetails) : other.statusDetails != null) { return false; }

        return true;
    }

    @Override
    public String toString() {
        // The value is put in single quotes, so a null field prints as 'null'.
        return "BackendDccStatusDTO{" +
                "statusDetails='" + statusDetails + '\'' +
                '}';
    }

}
