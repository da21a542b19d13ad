/*
 * Holds a single DccStatusDetails value and gives it value semantics: two instances are equal, and
 * hash alike, when their status details are equal or both null.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import io.mpos.transactions.DccStatusDetails;

public class BackendDccStatusDTO {

    private DccStatusDetails statusDetails;

    public BackendDccStatusDTO() {
        super();
    }

    public DccStatusDetails getStatusDetails() {
        return statusDetails;
    }

    public void setStatusDetails(DccStatusDetails statusDetails) {
        this.statusDetails = statusDetails;
    }

    @Override
    public int hashCode() {
        // A null statusDetails hashes to 0, which matches equals treating two null details as
        // equal.
        return statusDetails != null ? statusDetails.hashCode() : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The check compares getClass() instead of using instanceof, so an instance of a subclass
        // never equals a plain BackendDccStatusDTO and equals stays symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BackendDccStatusDTO dto = (BackendDccStatusDTO) o;

        if (statusDetails != null ? !statusDetails.equals(dto.statusDetails) : dto.statusDetails != null) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "BackendDccStatusDTO{" +
                "statusDetails='" + statusDetails + '\'' +
                '}';
    }
}
