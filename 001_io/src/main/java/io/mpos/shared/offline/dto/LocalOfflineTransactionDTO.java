/*
 * Adds receipt details to the backend offline transaction DTO for the locally stored form of a
 * transaction. Equality and hashing extend the parent's with that one field.
 */
package io.mpos.shared.offline.dto;

import io.mpos.shared.processors.sydatra.services.offline.dto.BackendOfflineTransactionDTO;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendReceiptDetailsDTO;

public class LocalOfflineTransactionDTO extends BackendOfflineTransactionDTO {
    private BackendReceiptDetailsDTO receiptDetails;

    public BackendReceiptDetailsDTO getReceiptDetails() {
        return receiptDetails;
    }

    public void setReceiptDetails(BackendReceiptDetailsDTO receiptDetails) {
        this.receiptDetails = receiptDetails;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The exact class check comes first, so a plain BackendOfflineTransactionDTO never equals
        // this subtype, even with matching parent fields.
        if (!super.equals(o)) return false;

        LocalOfflineTransactionDTO that = (LocalOfflineTransactionDTO) o;

        return receiptDetails != null ? receiptDetails.equals(that.receiptDetails) : that.receiptDetails == null;
    }

    @Override
    public int hashCode() {
        // Folds receipt details into the parent's hash with multiplier 31. Null contributes 0.
        int result = super.hashCode();
        result = 31 * result + (receiptDetails != null ? receiptDetails.hashCode() : 0);
        return result;
    }
}
