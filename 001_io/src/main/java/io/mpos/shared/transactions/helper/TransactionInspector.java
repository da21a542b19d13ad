/*
 * Answers refund questions about one transaction by reading its type and its refund details. Only
 * CHARGE transactions can report true. Every other type returns false without reading the refund
 * details.
 */
package io.mpos.shared.transactions.helper;

import io.mpos.transactions.RefundDetailsProcess;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionType;

import java.util.EnumSet;

public class TransactionInspector {
    private Transaction mTransaction;

    /**
     * Null is rejected up front, so the query methods can dereference the transaction without
     * checks.
     */
    public TransactionInspector(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("transaction cannot be null");
        }
        mTransaction = transaction;
    }

    public boolean isRefundable() {
        if (mTransaction.getType() == TransactionType.CHARGE) {
            RefundDetailsStatus refundDetailsStatus = mTransaction.getRefundDetails().getStatus();

            // A charge is refundable when its status allows either partial and full refunds or
            // full refunds only. Any other status gives false.
            if (refundDetailsStatus == RefundDetailsStatus.REFUNDABLE_PARTIAL_AND_FULL || refundDetailsStatus == RefundDetailsStatus.REFUNDABLE_FULL_ONLY) {
                return true;
            }
        }

        return false;
    }

    public boolean isRefundableWithCard() {
        if (mTransaction.getType() == TransactionType.CHARGE) {
            EnumSet<RefundDetailsProcess> processes = mTransaction.getRefundDetails().getProcess();

            // Either card-based process is enough. WITHOUT_CARD alone does not count here; it is
            // checked by isRefundableWithoutCard, so both methods can return true for the same
            // charge.
            if (processes.contains(RefundDetailsProcess.ANY_CARD) || processes.contains(RefundDetailsProcess.SAME_CARD)) {
                return true;
            }
        }

        return false;
    }

    public boolean isRefundableWithoutCard() {
        if (mTransaction.getType() == TransactionType.CHARGE) {
            EnumSet<RefundDetailsProcess> processes = mTransaction.getRefundDetails().getProcess();

            return processes.contains(RefundDetailsProcess.WITHOUT_CARD);
        }

        return false;
    }
}
