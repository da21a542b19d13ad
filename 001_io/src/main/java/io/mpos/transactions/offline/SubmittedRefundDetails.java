package io.mpos.transactions.offline;

import io.mpos.transactions.RefundDetailsStatus;

import java.util.List;

/**
 * The refund state of a submitted transaction and its submitted refunds.
 */
public interface SubmittedRefundDetails {

    RefundDetailsStatus getStatus();

    List<SubmittedRefundTransaction> getRefundTransactions();
}
