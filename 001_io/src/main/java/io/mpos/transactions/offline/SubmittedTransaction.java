package io.mpos.transactions.offline;

import io.mpos.transactions.TransactionStatusDetails;

/**
 * An offline transaction after it was submitted in a batch: its identifier, the status details
 * the backend returned and its refunds.
 */
public interface SubmittedTransaction {

    String getIdentifier();

    TransactionStatusDetails getStatusDetails();

    SubmittedRefundDetails getRefundDetails();
}
