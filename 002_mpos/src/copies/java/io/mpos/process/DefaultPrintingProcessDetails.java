/*
 * Holds the state, sub-state, error and display lines of a printing process in package-visible
 * fields with setters. PrintingProcessDetails reads them through typed getters and the Enum ones.
 */
package io.mpos.process;

import io.mpos.errors.MposError;
import io.mpos.shared.helper.Helper;
import io.mpos.transactionprovider.PrintingProcessDetails;
import io.mpos.transactionprovider.PrintingProcessDetailsState;
import io.mpos.transactionprovider.PrintingProcessDetailsStateDetails;

import java.util.Arrays;

public class DefaultPrintingProcessDetails implements PrintingProcessDetails {

    PrintingProcessDetailsState state;
    PrintingProcessDetailsStateDetails stateDetails;
    MposError error;

    String[] information;

    /**
     * Only the sub-state is given. state stays null until setState is called, and error and
     * information stay null.
     */
    public DefaultPrintingProcessDetails(PrintingProcessDetailsStateDetails stateDetails) {
        this.stateDetails = stateDetails;
    }

    public PrintingProcessDetailsState getProcessState() {
        return state;
    }

    public PrintingProcessDetailsStateDetails getProcessStateDetails() {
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

    public void setState(PrintingProcessDetailsState state) {
        this.state = state;
    }

    public void setStateDetails(PrintingProcessDetailsStateDetails stateDetails) {
        this.stateDetails = stateDetails;
    }

    public void setError(MposError error) {
        this.error = error;
    }

    public void setInformation(String[] information) {
        // The information is passed through Helper.ensureStringArrayWithSize with size 2 rather
        // than stored as given, and getInformation returns that result.
        this.information = Helper.ensureStringArrayWithSize(information, 2);
    }

    @Override
    public String toString() {
        // The text shows sub-state, error and information but leaves out state.
        return "DefaultPrintingProcessDetails{" +
                "mDetails=" + stateDetails +
                ", mError=" + error +
                ", mInformation=" + Arrays.toString(information) +
                '}';
    }

    // exposes the typed state details through the interface
    @Override
    public Enum getStateDetails() {
        return getProcessStateDetails();
    }

    // exposes the typed state through the interface
    @Override
    public Enum getState() {
        return getProcessState();
    }
}
