package io.mpos.internal.process.details;

import io.mpos.errors.MposError;
import io.mpos.platform.EventDispatcher;
import io.mpos.process.factory.TransactionProcessStatusPoster;
import io.mpos.transactionprovider.BasicTransactionProcessListener;
import io.mpos.transactionprovider.TransactionProcess;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.mpos.transactionprovider.TransactionProcessListener;
import io.mpos.transactions.Transaction;

/**
 * Keeps the details of a transaction process and reports every change to its listener. Each
 * update is posted through a TransactionProcessStatusPoster, so the details carry the localized prompt
 * of their state details; release completes the process towards the listener.
 */
public class ProcessDetailsTracker {

    private final TransactionProcessStatusPoster poster;

    public ProcessDetailsTracker(String tag, TransactionProcess process, EventDispatcher eventDispatcher, BasicTransactionProcessListener listener) {
        this.poster = new TransactionProcessStatusPoster(tag, process, eventDispatcher, listener);
    }

    public TransactionProcessDetails getDetails() {
        return poster.getProcessDetails();
    }

    public void setTransaction(Transaction transaction) {
        poster.setTransaction(transaction);
    }

    public void setTransactionProcessListener(TransactionProcessListener listener) {
        poster.setListener(listener);
    }

    /**
     * The state follows from the state details.
     */
    public void setStateDetails(TransactionProcessDetailsStateDetails stateDetails) {
        poster.postLocalizedStatus(stateDetails, false);
    }

    public void updateState(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails) {
        poster.postLocalizedState(state, stateDetails, false);
    }

    /**
     * Posts the error as FAILED.
     */
    public void setError(MposError error) {
        poster.postError(error, false, false);
    }

    /**
     * Reports the current details as the process result.
     */
    public void release() {
        poster.complete();
    }
}
