/*
 * Holds the state, state details, display lines and optional error that describe one step of an
 * accessory process, as handed to accessory listeners. Equality and hashing use all four values,
 * and the display lines are compared by content.
 */
package io.mpos.process;

import io.mpos.errors.MposError;
import io.mpos.shared.helper.Helper;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;

import java.util.Arrays;

public final class AccessoryProcessDetailsImpl implements AccessoryProcessDetails {

    private String[] information;
    private MposError error;
    private AccessoryProcessDetailsState state;
    private AccessoryProcessDetailsStateDetails stateDetails;

    public AccessoryProcessDetailsImpl(AccessoryProcessDetailsState accessoryProcessState, AccessoryProcessDetailsStateDetails accessoryProcessStateDetails, String[] information, MposError error) {
        this.state = accessoryProcessState;
        this.stateDetails = accessoryProcessStateDetails;

        // The display lines are passed through the helper with a requested size of 2 before they
        // are stored, so equals, hashCode and toString see only the result of that helper.
        this.information = Helper.ensureStringArrayWithSize(information, 2);
        this.error = error;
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
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AccessoryProcessDetailsImpl that = (AccessoryProcessDetailsImpl) o;

        // State and state details are compared by reference, so two instances match only when they
        // hold the same constants.
        if (state != that.state) {
            return false;
        }
        if (stateDetails != that.stateDetails) {
            return false;
        }
        // Arrays.equals compares element by element, so two separately built line arrays with the
        // same text count as equal.
        if (!Arrays.equals(information, that.information)) {
            return false;
        }
        return error != null ? error.equals(that.error) : that.error == null;

    }

    @Override
    public int hashCode() {
        // Mixes the same four values as equals, in the same order, using multiplier 31, so equal
        // objects hash alike; a null value contributes 0.
        int result = state != null ? state.hashCode() : 0;
        result = 31 * result + (stateDetails != null ? stateDetails.hashCode() : 0);
        result = 31 * result + Arrays.hashCode(information);
        result = 31 * result + (error != null ? error.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "DefaultAccessoryProcessDetails{" +
                "state=" + state +
                ", stateDetails=" + stateDetails +
                ", information=" + Arrays.toString(information) +
                ", error=" + error +
                '}';
    }

    @Override
    public AccessoryProcessDetailsStateDetails getStateDetails() {
        return stateDetails;
    }

    @Override
    public AccessoryProcessDetailsState getState() {
        return state;
    }
}
