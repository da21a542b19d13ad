/*
 * Holds one transaction process report in final fields. Three public constructors cover the plain,
 * failed and display cases. All of them delegate to one private constructor that leaves the unused
 * optional field null, so no instance built through them carries both an error and transaction
 * information. State and state details can be read under the interface getter names and again
 * through getProcessState and getProcessStateDetails, which return the same fields.
 */
package io.mpos.process;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.TransactionInformation;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;

/**
 * One report of a transaction process: state, state details, the information lines and, when
 * the process failed, its error. It can carry the transaction information for the display.
 */
public class ProcessDetails implements TransactionProcessDetails {

    private final TransactionProcessDetailsState state;
    private final TransactionProcessDetailsStateDetails stateDetails;
    /**
     * The array is stored and returned without copying, so changes made to it by the caller or a
     * reader show up in this report.
     */
    private final String[] information;
    private final MposError error;
    private final TransactionInformation transactionInformation;

    public ProcessDetails(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails, String[] information) {
        this(state, stateDetails, information, null, null);
    }

    public ProcessDetails(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails, String[] information, MposError error) {
        this(state, stateDetails, information, error, null);
    }

    public ProcessDetails(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails, String[] information, TransactionInformation transactionInformation) {
        this(state, stateDetails, information, null, transactionInformation);
    }

    /**
     * The only place the fields are assigned; nulls are accepted for every argument.
     */
    private ProcessDetails(TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails, String[] information, MposError error, TransactionInformation transactionInformation) {
        this.state = state;
        this.stateDetails = stateDetails;
        this.information = information;
        this.error = error;
        this.transactionInformation = transactionInformation;
    }

    @Override
    public TransactionProcessDetailsState getState() {
        return state;
    }

    @Override
    public TransactionProcessDetailsStateDetails getStateDetails() {
        return stateDetails;
    }

    /**
     * Returns the same field as getState, under a name outside the interface.
     */
    public TransactionProcessDetailsState getProcessState() {
        return state;
    }

    public TransactionProcessDetailsStateDetails getProcessStateDetails() {
        return stateDetails;
    }

    @Override
    public String[] getInformation() {
        return information;
    }

    @Override
    public MposError getError() {
        return error;
    }

    public TransactionInformation getTransactionInformation() {
        return transactionInformation;
    }
}
