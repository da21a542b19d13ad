package io.sydatra.payserver.bridge.model.message.update;

import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.sydatra.payserver.bridge.model.message.transaction.TransactionData;

import java.util.Arrays;

/**
 * An event that updates the client on changes related to the currently ongoing
 * transaction process.
 */
public class GeneralProcessTransactionUpdate {

    /**
     * The process state.
     *
     * @see TransactionProcessDetailsState
     */
    private TransactionProcessDetailsState state;

    /**
     * The process state details.
     *
     * @see TransactionProcessDetailsStateDetails
     */
    private TransactionProcessDetailsStateDetails stateDetails;

    /**
     * Information lines describing the current process state.
     */
    private String[] information;

    /**
     * Indicates whether the process can be aborted.
     */
    private boolean abortable;

    /**
     * The full transaction data.
     */
    private TransactionData transaction;

    /**
     * Returns the stored process state as set; null until setState is called.
     */
    public TransactionProcessDetailsState getState() {
        return state;
    }

    public void setState(TransactionProcessDetailsState state) {
        this.state = state;
    }

    public TransactionProcessDetailsStateDetails getStateDetails() {
        return stateDetails;
    }

    public void setStateDetails(TransactionProcessDetailsStateDetails stateDetails) {
        this.stateDetails = stateDetails;
    }

    /**
     * Returns the stored array itself, so a caller changing its elements changes this update too.
     */
    public String[] getInformation() {
        return information;
    }

    /**
     * Keeps the given array reference rather than a copy; null is accepted and shows as "null" in
     * toString.
     */
    public void setInformation(String[] information) {
        this.information = information;
    }

    public boolean isAbortable() {
        return abortable;
    }

    public void setAbortable(boolean abortable) {
        this.abortable = abortable;
    }

    public TransactionData getTransaction() {
        return transaction;
    }

    public void setTransaction(TransactionData transaction) {
        this.transaction = transaction;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the information lines, e.g. "[Insert card, Processing]", rather
        // than the array's identity hash.
        return "GeneralProcessTransactionUpdate{" +
                "state=" + state +
                ", stateDetails=" + stateDetails +
                ", information=" + Arrays.toString(information) +
                ", abortable=" + abortable +
                ", transaction=" + transaction +
                '}';
    }
}
