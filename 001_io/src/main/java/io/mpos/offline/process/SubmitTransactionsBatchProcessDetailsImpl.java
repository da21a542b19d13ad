/*
 * Read-only result of a batch submission that sorts the submitted transactions by status code into
 * three lists. APPROVED and PENDING_WAITING_FOR_EXECUTION count as successful,
 * ERROR_TRANSACTION_PENDING_MANUAL_REVIEW as pending review, and every other code as failed, so
 * each transaction lands in exactly one list. Each filter walks the list on every call and returns
 * a new ArrayList, while getAllTransactions returns the list given to the constructor.
 */
package io.mpos.offline.process;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.offline.SubmitTransactionsBatchProcessDetails;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.ArrayList;
import java.util.List;

public final class SubmitTransactionsBatchProcessDetailsImpl implements SubmitTransactionsBatchProcessDetails {

    private final List<SubmittedTransaction> submittedTransactions;
    private final MposError error;

    /**
     * submittedTransactions must be non-null for the filter methods, which iterate it and read
     * each entry's status details; error is returned unchanged.
     */
    public SubmitTransactionsBatchProcessDetailsImpl(List<SubmittedTransaction> submittedTransactions, MposError error) {
        this.submittedTransactions = submittedTransactions;
        this.error = error;
    }

    @Override
    public List<SubmittedTransaction> getAllTransactions() {
        return submittedTransactions;
    }

    @Override
    public List<SubmittedTransaction> getSuccessfulTransactions() {
        List<SubmittedTransaction> list = new ArrayList<>();
        for (SubmittedTransaction submittedTransaction : submittedTransactions) {
            boolean keep;
            // Waiting for execution counts as success alongside approval; for example, a batch
            // with one approved and one waiting transaction yields both here.
            switch (submittedTransaction.getStatusDetails().getCode()) {
                case APPROVED:
                case PENDING_WAITING_FOR_EXECUTION:
                    keep = true;
                    break;
                default:
                    keep = false;
            }
            if (keep) {
                list.add(submittedTransaction);
            }
        }
        return list;
    }

    @Override
    public List<SubmittedTransaction> getFailedTransactions() {
        List<SubmittedTransaction> list = new ArrayList<>();
        for (SubmittedTransaction submittedTransaction : submittedTransactions) {
            boolean keep;
            switch (submittedTransaction.getStatusDetails().getCode()) {
                case APPROVED:
                case PENDING_WAITING_FOR_EXECUTION:
                // Manual-review entries are excluded here because
                // getTransactionsPendingManualReview reports them separately.
                case ERROR_TRANSACTION_PENDING_MANUAL_REVIEW:
                    keep = false;
                    break;
                default:
                    keep = true;
            }
            if (keep) {
                list.add(submittedTransaction);
            }
        }
        return list;
    }

    @Override
    public List<SubmittedTransaction> getTransactionsPendingManualReview() {
        List<SubmittedTransaction> list = new ArrayList<>();
        for (SubmittedTransaction submittedTransaction : submittedTransactions) {
            // Compared with == because the codes are enum constants, the same ones the switches
            // above match.
            boolean keep = submittedTransaction.getStatusDetails().getCode() == TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW;
            if (keep) {
                list.add(submittedTransaction);
            }
        }
        return list;
    }

    @Override
    public MposError getError() {
        return error;
    }
}
