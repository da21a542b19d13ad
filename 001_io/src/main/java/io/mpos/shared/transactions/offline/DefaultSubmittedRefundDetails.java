/*
 * Pairs a refund status with the list of refund transactions submitted for one transaction,
 * compared and hashed by value. The fields are final, but the list reference is stored as passed,
 * so changes made through that list show up here and alter equals and hashCode.
 */
package io.mpos.shared.transactions.offline;

import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.offline.SubmittedRefundDetails;
import io.mpos.transactions.offline.SubmittedRefundTransaction;

import java.util.List;

public class DefaultSubmittedRefundDetails implements SubmittedRefundDetails {

    private final RefundDetailsStatus status;
    private final List<SubmittedRefundTransaction> refundTransactions;

    /**
     * @param status Indicates whether the transaction is refundable or not
     * @param refundTransactions List of submitted refund transactions
     */
    public DefaultSubmittedRefundDetails(RefundDetailsStatus status, List<SubmittedRefundTransaction> refundTransactions) {
        this.status = status;
        this.refundTransactions = refundTransactions;
    }

    /**
     * @return Indicates whether the transaction is refundable or not
     */
    @Override
    public RefundDetailsStatus getStatus() {
        return status;
    }

    /**
     * @return List of submitted refund transactions
     */
    @Override
    public List<SubmittedRefundTransaction> getRefundTransactions() {
        return refundTransactions;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requiring the exact class, rather than using instanceof, means an instance of a subclass
        // never equals an instance of this class.
        if (o == null || getClass() != o.getClass()) return false;

        DefaultSubmittedRefundDetails that = (DefaultSubmittedRefundDetails) o;

        if (status != that.status) return false;
        // The lists compare element by element in order, per the List contract, and two null lists
        // count as equal.
        return refundTransactions != null ? refundTransactions.equals(that.refundTransactions) : that.refundTransactions == null;

    }

    @Override
    public int hashCode() {
        // Null fields contribute 0. For example, a null status with an empty list gives 31 * 0 + 1
        // = 1, since an empty List hashes to 1.
        int result = status != null ? status.hashCode() : 0;
        result = 31 * result + (refundTransactions != null ? refundTransactions.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DefaultSubmittedRefundDetails{" +
                "status=" + status +
                ", refundTransactions=" + refundTransactions +
                '}';
    }
}
