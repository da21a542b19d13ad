package io.mpos.process;

import io.mpos.errors.MposError;
import io.mpos.transactionprovider.CardProcessDetails;
import io.mpos.transactionprovider.CardProcessDetailsState;
import io.mpos.transactionprovider.CardProcessDetailsStateDetails;

import java.util.Arrays;

/**
 * Defines the details to a card process, independent from the concrete state.
 *
 */
public final class DefaultCardProcessDetails implements CardProcessDetails {

    /**
     * The state.
     */
    private CardProcessDetailsState state;
    /**
     * The state details.
     */
    private CardProcessDetailsStateDetails stateDetails;
    /**
     * The captured error, if any.
     */
    private MposError error;
    /**
     * Custom information to be displayed.
     */
    private String[] information;


    /**
     * Creates explicitly and empty process details.
     */
    public DefaultCardProcessDetails() {
        // A new details object starts as CREATED with INITIALIZED details, and with no error and
        // no information.
        this.state = CardProcessDetailsState.CREATED;
        this.stateDetails = CardProcessDetailsStateDetails.INITIALIZED;
        this.error = null;
        this.information = null;
    }

    /**
     * Creates {@link DefaultCardProcessDetails} explicitly based on an existing {@link
     * DefaultCardProcessDetails} object, e.g. used to create a copy.
     *
     * @param existing the existing objects that contains values to be copied
     */
    public DefaultCardProcessDetails(final DefaultCardProcessDetails existing) {
        this.state = existing.state;
        this.stateDetails = existing.stateDetails;
        this.error = existing.getError();
        // The information array is shared with the existing object, not duplicated, so changes to
        // its elements show in both.
        this.information = existing.getInformation();
    }

    public final void setState(final CardProcessDetailsState state) {
        this.state = state;
    }

    public final void setStateDetails(final CardProcessDetailsStateDetails stateDetails) {
        this.stateDetails = stateDetails;
    }

    public final void setError(final MposError error) {
        this.error = error;
    }

    public final void setInformation(final String[] information) {
        this.information = information;
    }

    /**
     * Typed accessors. getState() and getStateDetails() return the same values, as the
     * interface requires.
     */
    public final CardProcessDetailsState currentState() {
        return state;
    }

    public final CardProcessDetailsStateDetails currentStateDetails() {
        return stateDetails;
    }

    @Override
    public final String[] getInformation() {
        return information;
    }

    @Override
    public final MposError getError() {
        return error;
    }

    @Override
    public final CardProcessDetailsStateDetails getStateDetails() {
        return this.stateDetails;
    }

    @Override
    public final CardProcessDetailsState getState() {
        return this.state;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("DefaultCardProcessDetails{");
        sb.append("mState=").append(this.state);
        sb.append(", mStateDetails=").append(this.stateDetails);
        sb.append(", mError=").append(this.error);
        // Arrays.toString prints "null" when no information is set.
        sb.append(", mInformation=").append(Arrays.toString(this.information));
        sb.append('}');
        return sb.toString();
    }
}
