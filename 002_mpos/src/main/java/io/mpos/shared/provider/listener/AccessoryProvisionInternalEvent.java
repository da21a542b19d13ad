/*
 * Carries the outcome of provisioning one accessory to an AccessoryProvisionListener. The
 * one-argument constructor stands for success and the two-argument constructor carries the
 * failure's error.
 */
package io.mpos.shared.provider.listener;

import io.mpos.internal.event.InternalEvent;
import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.provider.listener.AccessoryProvisionListener;

public class AccessoryProvisionInternalEvent extends InternalEvent<AccessoryProvisionListener> {

    private Accessory mAccessory;

    private MposError mError;

    public AccessoryProvisionInternalEvent(Accessory accessory) {
        mAccessory = accessory;
    }

    public AccessoryProvisionInternalEvent(Accessory accessory, MposError mposError) {
        mAccessory = accessory;
        mError = mposError;
    }

    @Override
    public void dispatch(AccessoryProvisionListener accessoryProvisionListener) {
        // A null listener is ignored. A null error, even one passed to the two-argument
        // constructor, is reported as success.
        if (accessoryProvisionListener == null) {
            return;
        }
        if(mError == null) {
            accessoryProvisionListener.onAccessoryProvisionSuccess(mAccessory);
        } else {
            accessoryProvisionListener.onAccessoryProvisionFailure(mAccessory, mError);
        }
    }
}
