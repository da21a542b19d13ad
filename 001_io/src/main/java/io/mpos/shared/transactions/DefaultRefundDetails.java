/*
 * Mutable refund information behind RefundDetails: an overall status, the set of refund processes
 * that apply, and the list of refund transactions. A new instance has status UNKNOWN, an empty
 * process set and a null transaction list, and it is filled through setters or
 * mergeWithRefundDetails.
 */
package io.mpos.shared.transactions;

import io.mpos.transactions.RefundDetails;
import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransaction;

import java.util.EnumSet;
import java.util.List;

public class DefaultRefundDetails implements RefundDetails {

    private RefundDetailsStatus mRefundDetailsStatus = RefundDetailsStatus.UNKNOWN;
    private EnumSet<RefundDetailsProcess> mRefundDetailsProcesses = EnumSet.noneOf(RefundDetailsProcess.class);
    private List<RefundTransaction> mRefundTransactions;

    public DefaultRefundDetails() {
    }

    @Override
    public EnumSet<RefundDetailsProcess> getProcess() {
        return mRefundDetailsProcesses;
    }

    @Override
    public RefundDetailsStatus getStatus() {
        return mRefundDetailsStatus;
    }

    @Override
    public List<RefundTransaction> getRefundTransactions() {
        return mRefundTransactions;
    }

    public void setRefundDetailsStatus(RefundDetailsStatus refundDetailsStatus) {
        mRefundDetailsStatus = refundDetailsStatus;
    }

    public void setRefundDetailsProcesses(EnumSet<RefundDetailsProcess> refundDetailsProcesses) {
        mRefundDetailsProcesses = refundDetailsProcesses;
    }

    public void setRefundTransactions(List<RefundTransaction> refundTransactions) {
        mRefundTransactions = refundTransactions;
    }

    @Override
    public String toString() {
        return "DefaultRefundDetails{" +
                "mRefundDetailsStatus=" + mRefundDetailsStatus +
                ", mRefundDetailsProcesses=" + mRefundDetailsProcesses +
                ", mRefundTransactions=" + mRefundTransactions +
                '}';
    }

    /**
     * A null argument is ignored. From a non-null source all three fields are replaced outright,
     * nulls included, and the process set and the transaction list are shared with the source
     * rather than copied.
     */
    public void mergeWithRefundDetails(RefundDetails refundDetails) {
        if(refundDetails == null) return;
        mRefundDetailsStatus = refundDetails.getStatus();
        mRefundDetailsProcesses = refundDetails.getProcess();
        mRefundTransactions = refundDetails.getRefundTransactions();
    }
}
