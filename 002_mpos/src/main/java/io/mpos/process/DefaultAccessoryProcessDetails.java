/*
 * Value object holding an accessory process's overall state, detailed state, display lines and
 * optional error. ConnectToAccessoryProcess builds a new instance on each status change. The
 * display lines are passed through Helper.ensureStringArrayWithSize with size 2 before being
 * stored. equals and hashCode use all four fields, comparing the line array by content. The
 * interface getters getState and getStateDetails delegate to the accessory-named getters.
 */
package io.mpos.process;

import io.mpos.errors.MposError;
import io.mpos.shared.helper.Helper;
import io.mpos.transactionprovider.AccessoryProcessDetails;
import io.mpos.transactionprovider.AccessoryProcessDetailsState;
import io.mpos.transactionprovider.AccessoryProcessDetailsStateDetails;

import java.util.Arrays;

public class DefaultAccessoryProcessDetails implements AccessoryProcessDetails {
    private AccessoryProcessDetailsState state;
    private AccessoryProcessDetailsStateDetails stateDetails;
    private String[] information;
    private MposError error;

    public DefaultAccessoryProcessDetails(AccessoryProcessDetailsState state, AccessoryProcessDetailsStateDetails stateDetails,
                                          String[] information, MposError error) {
        this.state = state;
        this.stateDetails = stateDetails;
        // The stored array is whatever the helper returns for size 2. getInformation, equals and
        // hashCode all use that stored value.
        this.information = Helper.ensureStringArrayWithSize(information, 2);
        this.error = error;
    }

    public AccessoryProcessDetailsState getAccessoryState() {
        return state;
    }

    public AccessoryProcessDetailsStateDetails getAccessoryStateDetails() {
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DefaultAccessoryProcessDetails that = (DefaultAccessoryProcessDetails) o;

        if (state != that.state) return false;
        if (stateDetails != that.stateDetails) return false;
        // Arrays.equals compares element by element, so two instances with separate arrays holding
        // the same lines are equal.
        if (!Arrays.equals(information, that.information)) return false;
        // The error may be null. Two null errors match, while null against a non-null error does
        // not.
        return error != null ? error.equals(that.error) : that.error == null;

    }

    @Override
    public int hashCode() {
        // Null fields contribute 0 and each field is folded in with the factor 31. The same four
        // fields as in equals are used, so equal instances produce equal hash codes.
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

    /**
     * Interface accessors that forward to the accessory-named getters, so both names return the
     * same values.
     */
    @Override
    public AccessoryProcessDetailsStateDetails getStateDetails() {
        return getAccessoryStateDetails();
    }

    @Override
    public AccessoryProcessDetailsState getState() {
        return getAccessoryState();
    }
}
