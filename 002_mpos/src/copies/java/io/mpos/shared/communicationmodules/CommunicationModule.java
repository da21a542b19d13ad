/*
 * Abstract base for an accessory link. Subclasses supply sending, connecting and disconnecting,
 * while this class holds the connection state and type, both UNKNOWN until changed, and pushes
 * each state change to the delegate if one is set.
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

    public CommunicationModule(AccessoryParameters parameters) {
        mAccessoryParameters = parameters;
    }
    public abstract void sendData(byte[] data);

	public abstract void connect(CommunicationDelegate delegate, SuccessFailureListener listener);

	public abstract void disconnect(SuccessFailureListener listener);

	public AccessoryConnectionState getConnectionState() {
		return this.mConnectionState;
	}

    public AccessoryConnectionType getConnectionType() {
        return this.mConnectionType;
    }

	protected void setConnectionState(AccessoryConnectionState state) {
		// The state is stored before the delegate is told, so a delegate reading
		// getConnectionState during the callback sees the new value; with no delegate the change
		// is only stored.
		this.mConnectionState = state;

		if (mDelegate != null) {
			mDelegate.connectionStateChanged(state);
		}
	}

    public AccessoryParameters getAccessoryParameters() {
        return mAccessoryParameters;
    }

    protected void setCommunicationDelegate(CommunicationDelegate delegate) {
		mDelegate = delegate;
	}

}
