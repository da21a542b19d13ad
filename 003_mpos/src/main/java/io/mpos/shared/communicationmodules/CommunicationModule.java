package io.mpos.shared.communicationmodules;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.AccessoryOptions;

/**
 * Base for transports to an accessory. Connection state and type start as UNKNOWN until a subclass
 * sets them.
 */
public abstract class CommunicationModule {

    protected CommunicationDelegate mDelegate;

    protected AccessoryConnectionState mConnectionState = AccessoryConnectionState.UNKNOWN;
    protected AccessoryConnectionType mConnectionType = AccessoryConnectionType.UNKNOWN;

    protected AccessoryOptions mAccessoryOptions;

    public CommunicationModule(AccessoryOptions accessoryOptions) {
        mAccessoryOptions = accessoryOptions;
    }

    public abstract void sendData(byte[] aData);

    public abstract void connect(CommunicationDelegate aDelegate, SuccessFailureListener listener);

    public abstract void disconnect(SuccessFailureListener connectListener);

    public AccessoryConnectionState getConnectionState() {
        return mConnectionState;
    }

    public AccessoryConnectionType getConnectionType(){
        return mConnectionType;
    }

    /**
     * The state is stored before the delegate is told, so a delegate reading getConnectionState
     * sees the new value. With no delegate set, the change is only stored.
     */
    protected void setConnectionState(AccessoryConnectionState aConnectionState) {
        mConnectionState = aConnectionState;
        if (mDelegate != null) {
            mDelegate.connectionStateChanged(aConnectionState);
        }
    }

    public AccessoryOptions getAccessoryOptions() {
        return mAccessoryOptions;
    }

    protected void setCommunicationDelegate(CommunicationDelegate aDelegate) {
        mDelegate = aDelegate;
    }
}
