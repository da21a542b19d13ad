/*
 * Holds four lists of transaction identifier strings for a submitted batch: the whole batch plus
 * three outcome groups. Each list is stored by reference exactly as given and stays null until its
 * setter is called. Nothing in this class checks that the outcome lists add up to allTransactions
 * or that they do not overlap.
 */
package io.sydatra.payserver.bridge.model.message.response;

import java.util.List;

/**
 * Identifiers of the offline transactions submitted in the batch, grouped by their outcome.
 */
public class SubmitTransactionsBatchResponse {
    /**
     * Lists the whole batch, whatever the outcome of each transaction.
     */
    private List<String> allTransactions;
    private List<String> successfulTransactions;
    private List<String> failedTransactions;
    /**
     * Lists identifiers placed in the manual-review group instead of the successful or failed
     * lists.
     */
    private List<String> transactionsPendingManualReview;

    public List<String> getAllTransactions() {
        return allTransactions;
    }

    public void setAllTransactions(List<String> allTransactions) {
        this.allTransactions = allTransactions;
    }

    public List<String> getSuccessfulTransactions() {
        return successfulTransactions;
    }

    public void setSuccessfulTransactions(List<String> successfulTransactions) {
        this.successfulTransactions = successfulTransactions;
    }

    public List<String> getFailedTransactions() {
        return failedTransactions;
    }

    public void setFailedTransactions(List<String> failedTransactions) {
        this.failedTransactions = failedTransactions;
    }

    public List<String> getTransactionsPendingManualReview() {
        return transactionsPendingManualReview;
    }

    public void setTransactionsPendingManualReview(List<String> transactionsPendingManualReview) {
        this.transactionsPendingManualReview = transactionsPendingManualReview;
    }

    @Override
    public String toString() {
        // Prints all four lists in full, so a large batch gives a long string.
        return "SubmitTransactionsBatchResponse{" +
                "allTransactions=" + allTransactions +
                ", successfulTransactions=" + successfulTransactions +
                ", failedTransactions=" + failedTransactions +
                ", transactionsPendingManualReview=" + transactionsPendingManualReview +
                '}';
    }
}
