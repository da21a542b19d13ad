/*
 * Response message for processing a transaction. It carries the io.mpos process state, the finer
 * state detail, free-text information lines and a TransactionData snapshot. Each field starts null
 * and is filled through a setter, and nothing here checks how the fields relate to each other.
 */
package io.sydatra.payserver.bridge.model.message.response;

import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;
import io.sydatra.payserver.bridge.model.message.transaction.TransactionData;

import java.util.Arrays;

public class GeneralProcessTransactionResponse {

    private TransactionProcessDetailsState state;
    private TransactionProcessDetailsStateDetails stateDetails;
    /**
     * The same array reference is stored and returned, so editing it after setInformation also
     * changes this response.
     */
    private String[] information;
    private TransactionData transaction;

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

    public TransactionData getTransaction() {
        return transaction;
    }

    public void setTransaction(TransactionData transaction) {
        this.transaction = transaction;
    }

    public String[] getInformation() {
        return information;
    }

    public void setInformation(String[] information) {
        this.information = information;
    }

    @Override
    public String toString() {
        return "GeneralProcessTransactionResponse{" +
                "state=" + state +
                ", stateDetails=" + stateDetails +
                ", information=" + Arrays.toString(information) +
                ", transaction=" + transaction +
                '}';
    }
}
