/*
 * Converts a list of transactions into submitted-transaction records that each carry a
 * pending-manual-review status, keeping from every transaction only its identifier and, when its
 * refund details are REFUNDED, a matching list of submitted refund records.
 * toSubmittedTransactions walks the constructor's list once and builds fresh status details for
 * each entry. It hands the refund list to toSubmittedRefundTransactions, which gives every refund
 * the same status. The mapper keeps no state besides that list, so each call returns a new list of
 * new objects.
 */
package io.mpos.offline.process;

import io.mpos.shared.transactions.DefaultTransactionStatusDetails;
import io.mpos.shared.transactions.offline.DefaultSubmittedRefundDetails;
import io.mpos.shared.transactions.offline.DefaultSubmittedRefundTransaction;
import io.mpos.shared.transactions.offline.DefaultSubmittedTransaction;
import io.mpos.transactions.RefundDetailsStatus;
import io.mpos.transactions.RefundTransaction;
import io.mpos.transactions.Transaction;
import io.mpos.transactions.TransactionStatusDetailsCodes;
import io.mpos.transactions.offline.SubmittedRefundTransaction;
import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.ArrayList;
import java.util.List;

public final class SubmittedTransactionMapper {

    /**
     * Held as given and not copied; it is read on each call to toSubmittedTransactions, so changes
     * made to the list between calls show up in later results.
     */
    private final List<Transaction> transactions;

    public SubmittedTransactionMapper(final List<Transaction> transactions) {
        this.transactions = transactions;
    }

    /**
     * Returns one entry per input transaction, in the list's iteration order. An empty list yields
     * an empty result, while a null list makes the for-each throw NullPointerException.
     */
    public final List<SubmittedTransaction> toSubmittedTransactions() {
        List<SubmittedTransaction> submittedTransactions = new ArrayList<>();

        for (final Transaction transaction : transactions) {
            DefaultTransactionStatusDetails submittedTransactionStatusDetails;
            // Built anew for each transaction rather than shared, so every result owns its own
            // mutable status object.
            submittedTransactionStatusDetails = new DefaultTransactionStatusDetails();
            submittedTransactionStatusDetails.setCode(TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW);
            // Both descriptions are set to the enum constant's name, not to readable text.
            submittedTransactionStatusDetails.setDescription(TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW.name());
            submittedTransactionStatusDetails.setDeveloperDescription(TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW.name());

            DefaultSubmittedRefundDetails submittedRefundDetails;
            // Refund details are kept only for the REFUNDED status; any other status, or no refund
            // details at all, gives the submitted transaction null refund details.
            if (transaction.getRefundDetails() != null && transaction.getRefundDetails().getStatus() == RefundDetailsStatus.REFUNDED) {
                RefundDetailsStatus status;
                status = transaction.getRefundDetails().getStatus();

                List<SubmittedRefundTransaction> refundTransactions;
                // A null refund list comes back as null, not as an empty list.
                refundTransactions = toSubmittedRefundTransactions(transaction.getRefundDetails().getRefundTransactions());

                submittedRefundDetails = new DefaultSubmittedRefundDetails(status, refundTransactions);
            } else {
                submittedRefundDetails = null;
            }

            DefaultSubmittedTransaction submittedTransaction;
            submittedTransaction = new DefaultSubmittedTransaction(transaction.getIdentifier(), submittedTransactionStatusDetails,
                    submittedRefundDetails);
            submittedTransactions.add(submittedTransaction);
        }

        return submittedTransactions;
    }

    /**
     * Does for refunds what the outer loop does for transactions: each refund keeps only its
     * identifier and gets its own new pending-manual-review status. Null input returns null, and
     * an empty list returns an empty list.
     */
    private List<SubmittedRefundTransaction> toSubmittedRefundTransactions(List<RefundTransaction> refundTransactions) {
        if (refundTransactions == null) {
            return null;
        }

        List<SubmittedRefundTransaction> submittedRefundTransactions = new ArrayList<>();
        for (RefundTransaction transaction : refundTransactions) {

            DefaultTransactionStatusDetails submittedTransactionStatusDetails;
            submittedTransactionStatusDetails = new DefaultTransactionStatusDetails();
            submittedTransactionStatusDetails.setCode(TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW);
            submittedTransactionStatusDetails.setDescription(TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW.name());
            submittedTransactionStatusDetails.setDeveloperDescription(TransactionStatusDetailsCodes.ERROR_TRANSACTION_PENDING_MANUAL_REVIEW.name());

            DefaultSubmittedRefundTransaction submittedRefundTransaction;
            submittedRefundTransaction = new DefaultSubmittedRefundTransaction(transaction.getIdentifier(), submittedTransactionStatusDetails);
            submittedRefundTransactions.add(submittedRefundTransaction);
        }

        return submittedRefundTransactions;
    }
}
