/*
 * Describes a transaction's refund state: a set of RefundDetailsProcess values, a
 * RefundDetailsStatus and a list of RefundTransactionData entries. Each field starts null and is
 * stored and returned by reference, without copying.
 */
package io.sydatra.payserver.bridge.model.message.transaction;

import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;

import java.util.EnumSet;
import java.util.List;

public class RefundDetailsData {

    /**
     * Because this is an EnumSet, the values are unique and iterate in their enum declaration
     * order. toString prints them as a bracketed list such as [A, B].
     */
    private EnumSet<RefundDetailsProcess> process;
    private RefundDetailsStatus status;
    private List<RefundTransactionData> refundTransactions;

    public EnumSet<RefundDetailsProcess> getProcess() {
        return process;
    }

    public void setProcess(EnumSet<RefundDetailsProcess> process) {
        this.process = process;
    }

    public RefundDetailsStatus getStatus() {
        return status;
    }

    public void setStatus(RefundDetailsStatus status) {
        this.status = status;
    }

    public List<RefundTransactionData> getRefundTransactions() {
        return refundTransactions;
    }

    public void setRefundTransactions(List<RefundTransactionData> refundTransactions) {
        this.refundTransactions = refundTransactions;
    }

    @Override
    public String toString() {
        return "RefundDetailsData{" +
                "process=" + process +
                ", status=" + status +
                ", refundTransactions=" + refundTransactions +
                '}';
    }
}
