/*
 * Walks the transactions of a batch-submission response in order and builds a
 * DefaultSubmittedTransaction for each. The injected DTOConversionHelper turns the status and
 * refund DTOs into model objects, and this class then repacks the refunds into submitted-refund
 * types. The helper is the only state kept, so nothing carries over from one call to the next.
 */
package io.mpos.shared.offline;

import io.mpos.shared.processors.sydatra.services.offline.dto.BackendBatchSubmissionResponseDTO;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendTransactionDTO;
import io.mpos.shared.transactions.offline.DefaultSubmittedRefundDetails;
import io.mpos.shared.transactions.offline.DefaultSubmittedRefundTransaction;
import io.mpos.shared.transactions.offline.DefaultSubmittedTransaction;
import io.mpos.transactions.RefundDetails;
import io.mpos.transactions.RefundTransaction;
import io.mpos.transactions.TransactionStatusDetails;
import io.mpos.transactions.offline.SubmittedRefundTransaction;
import io.mpos.transactions.offline.SubmittedTransaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the backend's answer to a batch submission into one submitted-transaction record per
 * transaction the backend took in, with the status details and refunds the backend reports.
 */
public class SubmittedTransactionConverter {

    /**
     * Does the DTO-to-model conversion of status details and refund details; this class only
     * reshapes the results.
     */
    private final DTOConversionHelper dtoConversionHelper;

    public SubmittedTransactionConverter(DTOConversionHelper dtoConversionHelper) {
        this.dtoConversionHelper = dtoConversionHelper;
    }

    /**
     * An answer without data or transactions gives an empty list.
     */
    public List<SubmittedTransaction> createSubmittedTransactionsFromDTO(BackendBatchSubmissionResponseDTO responseDTO) {
        List<SubmittedTransaction> submittedTransactions = new ArrayList<>();
        // The checks short-circuit left to right, so getData is never called on a null response
        // and getTransactions never on null data.
        if (responseDTO == null || responseDTO.getData() == null || responseDTO.getData().getTransactions() == null) {
            return submittedTransactions;
        }
        for (BackendTransactionDTO transactionDTO : responseDTO.getData().getTransactions()) {
            // Stays null when the DTO carries no status details, and the record is then built with
            // a null status.
            TransactionStatusDetails statusDetails = null;
            if (transactionDTO.getStatusDetails() != null) {
                statusDetails = dtoConversionHelper.createTransactionStatusDetailsFromDTO(transactionDTO.getStatusDetails());
            }
            DefaultSubmittedRefundDetails refundDetails = null;
            if (transactionDTO.getRefundDetails() != null) {
                // Refund details are first converted in full, and only the status and the refund
                // transactions are taken from the result.
                RefundDetails details = dtoConversionHelper.createRefundDetailsFromDTO(transactionDTO.getRefundDetails());
                List<SubmittedRefundTransaction> refundTransactions = new ArrayList<>();
                // Each refund keeps only its identifier and status details; any other field of the
                // converted RefundTransaction is dropped.
                for (RefundTransaction refundTransaction : details.getRefundTransactions()) {
                    refundTransactions.add(new DefaultSubmittedRefundTransaction(refundTransaction.getIdentifier(), refundTransaction.getStatusDetails()));
                }
                refundDetails = new DefaultSubmittedRefundDetails(details.getStatus(), refundTransactions);
            }
            // Example: a response with two transactions, where only the second has refund details
            // listing one refund, gives a list of two records in the same order; the first has
            // null refund details, the second holds one submitted refund.
            submittedTransactions.add(new DefaultSubmittedTransaction(transactionDTO.getIdentifier(), statusDetails, refundDetails));
        }
        return submittedTransactions;
    }
}
