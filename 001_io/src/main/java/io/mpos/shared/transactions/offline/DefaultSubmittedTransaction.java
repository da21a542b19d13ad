/*
 * Value object for a submitted transaction, grouping its identifier, its status details and the
 * details of refunds submitted against it. equals, hashCode and toString cover all three fields,
 * and they delegate into each field's own methods. With DefaultSubmittedRefundDetails, equality
 * therefore reaches down to every refund transaction in its list.
 */
package io.mpos.shared.transactions.offline;

import io.mpos.transactions.TransactionStatusDetails;
import io.mpos.transactions.offline.SubmittedRefundDetails;
import io.mpos.transactions.offline.SubmittedTransaction;

public class DefaultSubmittedTransaction implements SubmittedTransaction {

    private final String identifier;
    private final TransactionStatusDetails statusDetails;
    private final SubmittedRefundDetails refundDetails;

    /**
     * @param identifier the unique identifier for the transaction
     * @param statusDetails the status details of the transaction
     * @param refundDetails the status details of all submitted refund transactions
     */
    public DefaultSubmittedTransaction(String identifier, TransactionStatusDetails statusDetails, SubmittedRefundDetails refundDetails) {
        this.identifier = identifier;
        this.statusDetails = statusDetails;
        this.refundDetails = refundDetails;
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
    public SubmittedRefundDetails getRefundDetails() {
        return refundDetails;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requiring the exact class means subclass instances never compare equal.
        if (o == null || getClass() != o.getClass()) return false;

        DefaultSubmittedTransaction that = (DefaultSubmittedTransaction) o;

        // Fields are compared in the order identifier, status details, refund details, stopping at
        // the first mismatch. Each pair also matches when both sides are null.
        if (identifier != null ? !identifier.equals(that.identifier) : that.identifier != null) return false;
        if (statusDetails != null ? !statusDetails.equals(that.statusDetails) : that.statusDetails != null)
            return false;
        // With DefaultSubmittedRefundDetails, this recurses into its status and into the list of
        // refund transactions.
        return refundDetails != null ? refundDetails.equals(that.refundDetails) : that.refundDetails == null;

    }

    @Override
    public int hashCode() {
        int result = identifier != null ? identifier.hashCode() : 0;
        result = 31 * result + (statusDetails != null ? statusDetails.hashCode() : 0);
        // With the field hashes h1, h2 and h3, the result is 961 * h1 + 31 * h2 + h3, wrapping on
        // int overflow. A null field counts as 0, so all nulls give 0.
        result = 31 * result + (refundDetails != null ? refundDetails.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // The status details and refund details appear through their own toString output, nested
        // inside this one.
        return "DefaultSubmittedTransaction{" +
                "identifier='" + identifier + '\'' +
                ", statusDetails=" + statusDetails +
                ", refundDetails=" + refundDetails +
                '}';
    }
}
