/*
 * Holds the state, sub-state, error and display lines of a card-reading process, with setters to
 * change them and typed getters next to the Enum ones the interface requires.
 */
package io.mpos.process;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.CardProcessDetails;
import io.mpos.transactionprovider.CardProcessDetailsState;
import io.mpos.transactionprovider.CardProcessDetailsStateDetails;

import java.util.Arrays;

public class DefaultCardProcessDetails implements CardProcessDetails {

    private CardProcessDetailsState state;
    private CardProcessDetailsStateDetails stateDetails;
    private MposError error;
    private String[] information;

    /**
     * A new instance starts in CREATED with sub-state INITIALIZED and has no error or information.
     */
    public DefaultCardProcessDetails() {
        this.state = CardProcessDetailsState.CREATED;
        this.stateDetails = CardProcessDetailsStateDetails.INITIALIZED;
        this.error = null;
        this.information = null;
    }

    /**
     * Copies field by field. The information array is the same array object as in the source, so
     * changes to its elements show in both instances.
     */
    public DefaultCardProcessDetails(DefaultCardProcessDetails details) {
        this.state = details.getProcessState();
        this.stateDetails = details.getProcessStateDetails();
        this.error = details.getError();
        this.information = details.getInformation();
    }

    public void setState(CardProcessDetailsState state) {
        this.state = state;
    }

    public void setStateDetails(CardProcessDetailsStateDetails stateDetails) {
        this.stateDetails = stateDetails;
    }

    public void setError(MposError error) {
        this.error = error;
    }

    public void setInformation(String[] information) {
        this.information = information;
    }

    public CardProcessDetailsState getProcessState() {
        return this.state;
    }

    public CardProcessDetailsStateDetails getProcessStateDetails() {
        return this.stateDetails;
    }

    @Override
    public String[] getInformation() {
        return information;
    }

    @Override
    public MposError getError() {
        return error;
    }

    @Override
    public String toString() {
        // Arrays.toString prints a null information array as null instead of throwing.
        return "DefaultCardProcessDetails{" +
                "mState=" + state +
                ", mStateDetails=" + stateDetails +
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
