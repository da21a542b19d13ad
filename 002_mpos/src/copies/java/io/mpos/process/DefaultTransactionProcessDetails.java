/*
 * Describes one moment of a transaction process: state, sub-state, display lines and an optional
 * error. All are set at construction, with no setters. Instances compare by value, so two
 * snapshots with the same content are equal and hash alike.
 */
package io.mpos.process;

import io.mpos.errors.MposError;
import io.mpos.shared.helper.Helper;
import io.mpos.transactionprovider.TransactionProcessDetails;
import io.mpos.transactionprovider.TransactionProcessDetailsState;
import io.mpos.transactionprovider.TransactionProcessDetailsStateDetails;

import java.util.Arrays;

public class DefaultTransactionProcessDetails implements TransactionProcessDetails {

    private TransactionProcessDetailsState state;
    private TransactionProcessDetailsStateDetails stateDetails;
    private MposError error;
    private String[] information;

    /**
     * Leaves error null. Both constructors pass information through
     * Helper.ensureStringArrayWithSize with size 2 before storing it.
     */
    public DefaultTransactionProcessDetails(
            TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails, String[] information) {
        this.state = state;
        this.stateDetails = stateDetails;
        this.information = Helper.ensureStringArrayWithSize(information, 2);
    }

    public DefaultTransactionProcessDetails(
            TransactionProcessDetailsState state, TransactionProcessDetailsStateDetails stateDetails, String[] information, MposError error) {
        this.state = state;
        this.stateDetails = stateDetails;
        this.information = Helper.ensureStringArrayWithSize(information, 2);
        this.error = error;
    }

    public TransactionProcessDetailsState getProcessState() {
        return this.state;
    }

    public TransactionProcessDetailsStateDetails getProcessStateDetails() {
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
        return "DefaultTransactionProcessDetails{" +
                "mState=" + state +
                ", mDetails=" + stateDetails +
                ", mError=" + error +
                ", mInformation=" + Arrays.toString(information) +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so an instance of any other class, subclasses
        // included, is never equal.
        if (o == null || getClass() != o.getClass()) return false;

        DefaultTransactionProcessDetails that = (DefaultTransactionProcessDetails) o;

        // The enums compare by identity, the error by its own equals with both null counted as
        // equal, and information by Arrays.equals, which compares element by element.
        if (state != that.state) return false;
        if (stateDetails != that.stateDetails) return false;
        if (error != null ? !error.equals(that.error) : that.error != null) return false;
        return Arrays.equals(information, that.information);
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals, using the 31 multiplier and 0 for null.
        // Arrays.hashCode hashes by content, so information arrays with equal content give the
        // same hash.
        int result = state != null ? state.hashCode() : 0;
        result = 31 * result + (stateDetails != null ? stateDetails.hashCode() : 0);
        result = 31 * result + (error != null ? error.hashCode() : 0);
        result = 31 * result + (information != null ? Arrays.hashCode(information) : 0);
        return result;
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
