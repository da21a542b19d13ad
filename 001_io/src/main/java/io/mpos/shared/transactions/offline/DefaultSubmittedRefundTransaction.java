/*
 * Value object for one submitted refund transaction: its identifier and its status details, both
 * final and set only by the constructor. equals, hashCode and toString all use both fields.
 */
package io.mpos.shared.transactions.offline;

import io.mpos.transactions.TransactionStatusDetails;
import io.mpos.transactions.offline.SubmittedRefundTransaction;

public class DefaultSubmittedRefundTransaction implements SubmittedRefundTransaction {

    private final String identifier;
    private final TransactionStatusDetails statusDetails;

    /**
     * @param identifier the unique identifier for the refund transaction
     * @param statusDetails the status details of the refund transaction
     */
    public DefaultSubmittedRefundTransaction(String identifier, TransactionStatusDetails statusDetails) {
        this.identifier = identifier;
        this.statusDetails = statusDetails;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public TransactionStatusDetails getStatusDetails() {
        return statusDetails;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so subclass instances never compare equal.
        if (o == null || getClass() != o.getClass()) return false;

        DefaultSubmittedRefundTransaction that = (DefaultSubmittedRefundTransaction) o;

        // The identifiers must match by String.equals, or both be null, before the status details
        // are compared.
        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null) return false;
        // This depends on the details' own equals. DefaultTransactionStatusDetails does not
        // override it, so two of its instances match only when they are the same object.
        return statusDetails != null ? statusDetails.equals(that.statusDetails) : that.statusDetails == null;

    }

    @Override
    public int hashCode() {
        // Uses the same null-as-0, multiply-by-31 scheme over the same two fields that equals
        // compares.
        int result = identifier != null ? identifier.hashCode() : 0;
        result = 31 * result + (statusDetails != null ? statusDetails.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DefaultSubmittedRefundTransaction{" +
                "identifier='" + identifier + '\'' +
                ", statusDetails=" + statusDetails +
                '}';
    }
}
