/*
 * Base for the transports that carry bytes to and from an accessory. Subclasses implement sending,
 * connect and disconnect, each of the last two reporting through a SuccessFailureListener, and
 * publish state changes through setConnectionState. State and connection type start as UNKNOWN and
 * change only through subclasses.
 */
package io.mpos.shared.communicationmodules;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.parameters.AccessoryParameters;

public abstract class CommunicationModule {

    protected CommunicationDelegate mDelegate;

    protected AccessoryConnectionState mConnectionState = AccessoryConnectionState.UNKNOWN;
    protected AccessoryConnectionType mConnectionType = AccessoryConnectionType.UNKNOWN;

    protected AccessoryParameters mAccessoryParameters;

    public CommunicationModule(AccessoryParameters accessoryParameters) {
        mAccessoryParameters = accessoryParameters;
    }

    public abstract void sendData(byte[] aData);

    /**
     * Modules that know no timeouts send the data as sendData(byte[]) does.
     */
    public void sendData(byte[] aData, boolean isHostMessageWithNoTimeout) {
        sendData(aData);
    }

    public abstract void connect(CommunicationDelegate aDelegate, SuccessFailureListener listener);

    public abstract void disconnect(SuccessFailureListener connectListener);

    public AccessoryConnectionState getConnectionState() {
        return mConnectionState;
    }

    public AccessoryConnectionType getConnectionType(){
        return mConnectionType;
    }

    /**
     * Records the state first and then notifies the delegate; until a subclass stores one with
     * setCommunicationDelegate, changes are recorded without notice.
     */
    protected void setConnectionState(AccessoryConnectionState aConnectionState) {
        mConnectionState = aConnectionState;
        if (mDelegate != null) {
            mDelegate.connectionStateChanged(aConnectionState);
        }
    }

    public AccessoryParameters getAccessoryParameters() {
        return mAccessoryParameters;
    }

    /**
     * Told by the accessory once its setup after connecting is done. Modules without a setup phase
     * have nothing to do here.
     */
    public void accessorySetupCompleted() {
    }

    protected void setCommunicationDelegate(CommunicationDelegate aDelegate) {
        mDelegate = aDelegate;
    }
}
