/*
 * Carries the outcome of either an accessory update or an update check, told apart by whether a
 * requirement is present. On dispatch it calls the matching success or failure callback.
 */
package io.mpos.shared.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryUpdateRequirement;
import io.mpos.errors.MposError;
import io.mpos.internal.event.InternalEvent;
import io.mpos.provider.listener.AccessoryUpdateListener;

public final class AccessoryUpdateStateChangedInternalEvent extends InternalEvent<AccessoryUpdateListener> {

    boolean mIsError;
    AccessoryUpdateRequirement mRequirement;
    Accessory mAccessory;
    MposError mError;

    /**
     * Sets the error flag even for a null error.
     */
    public AccessoryUpdateStateChangedInternalEvent(Accessory accessory, MposError error){
        this(accessory);
        this.mError = error;
        this.mIsError = true;
    }

    /**
     * Chains through the accessory-and-error constructor, so the error flag is set before the
     * requirement is stored.
     */
    public AccessoryUpdateStateChangedInternalEvent(AccessoryUpdateRequirement requirement, Accessory accessory, MposError error){
        this(accessory, error);
        this.mRequirement = requirement;
    }

    public AccessoryUpdateStateChangedInternalEvent(Accessory accessory){
        mAccessory = accessory;
    }

    public AccessoryUpdateStateChangedInternalEvent(AccessoryUpdateRequirement requirement, Accessory accessory){
        mRequirement = requirement;
        mAccessory = accessory;
    }

    @Override
    public final void dispatch(AccessoryUpdateListener listener) {
        // A null requirement means an update result, so the requirement-and-accessory constructor
        // given a null requirement reports an update, not a check.
        if (mRequirement == null) {
            if (mIsError) {
                listener.onAccessoryUpdateFailure(mAccessory, mError);
            } else {
                listener.onAccessoryUpdateSuccess(mAccessory);
            }
        } else {
            if (mIsError) {
                listener.onAccessoryCheckUpdateFailure(mAccessory, mError);
            } else {
                listener.onAccessoryCheckUpdateSuccess(mAccessory, mRequirement);
            }
        }
    }

}
