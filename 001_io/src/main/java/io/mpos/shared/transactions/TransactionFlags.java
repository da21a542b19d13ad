package io.mpos.shared.transactions;

/**
 * Internal flags of a transaction: whether it is approved online or offline, and whether it is
 * the original transaction or a replacement created after a failed execution.
 */
public class TransactionFlags {

    public enum ApprovalType {
        ONLINE,
        OFFLINE
    }

    public enum TransactionGeneration {
        ORIGINAL,
        REPLACEMENT
    }

    private ApprovalType approvalType = ApprovalType.ONLINE;
    private TransactionGeneration transactionGeneration = TransactionGeneration.ORIGINAL;

    public ApprovalType getApprovalType() {
        return approvalType;
    }

    public void setApprovalType(ApprovalType approvalType) {
        this.approvalType = approvalType;
    }

    public TransactionGeneration getTransactionGeneration() {
        return transactionGeneration;
    }

    public void setTransactionGeneration(TransactionGeneration transactionGeneration) {
        this.transactionGeneration = transactionGeneration;
    }

    @Override
    public String toString() {
        return "TransactionFlags{approvalType=" + approvalType + ", transactionGeneration=" + transactionGeneration + '}';
    }
}
