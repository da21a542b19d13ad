/*
 * Carries the result of a connect, disconnect or cancel-connect attempt. On dispatch it calls the
 * one listener callback that fits the cancel flag, the connect flag and the error flag.
 */
package io.mpos.shared.provider.listener;

import io.mpos.accessories.Accessory;
import io.mpos.errors.MposError;
import io.mpos.internal.event.InternalEvent;
import io.mpos.provider.listener.AccessoryConnectionStateListener;

public class AccessoryConnectionStateChangedInternalEvent extends InternalEvent<AccessoryConnectionStateListener> {

    boolean mIsError;
    Accessory mAccessory;
    MposError mError;
    boolean mIsConnect;
    boolean mIsCancelConnect;

    /**
     * Marks the event as failed even when the error is null, so dispatch takes a failure branch.
     */
    public AccessoryConnectionStateChangedInternalEvent(boolean isConnect, Accessory accessory, MposError error){
        this(isConnect, accessory);
        this.mError = error;
        this.mIsError = true;
    }

    public AccessoryConnectionStateChangedInternalEvent(boolean isConnect, Accessory accessory){
        mIsConnect = isConnect;
        mAccessory = accessory;
    }

    public AccessoryConnectionStateChangedInternalEvent(boolean isConnect, MposError error) {
        this(isConnect, null, error);
    }

    /**
     * Must be set before dispatch; when true it takes precedence over the connect flag.
     */
    public void setCancelConnect(boolean isCancelConnect) {
        mIsCancelConnect = isCancelConnect;
    }

    @Override
    public void dispatch(AccessoryConnectionStateListener listener) {
        if (mIsCancelConnect) {
            if (mIsError) {
                listener.onAccessoryCancelConnectFailure(mAccessory, mError);
            } else {
                listener.onAccessoryCancelConnectSuccess(mAccessory);
            }
        } else if (mIsConnect) {
            if (mIsError) {
                // Connect failures pass only the error. The other branches also pass the
                // accessory, which is null when the event is built by the error-only constructor.
                listener.onAccessoryConnectFailure(mError);
            } else {
                listener.onAccessoryConnectSuccess(mAccessory);
            }
        } else {
            if (mIsError) {
                listener.onAccessoryDisconnectFailure(mAccessory, mError);
            } else {
                listener.onAccessoryDisconnectSuccess(mAccessory);
            }
        }
    }

}
