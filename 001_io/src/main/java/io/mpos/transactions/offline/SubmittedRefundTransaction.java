package io.mpos.transactions.offline;

import io.mpos.transactions.TransactionStatusDetails;

/**
 * An offline refund after it was submitted: its identifier and the status details the backend
 * returned.
 */
public interface SubmittedRefundTransaction {

    String getIdentifier();

    TransactionStatusDetails getStatusDetails();
}
