/*
 * Connected phase entered after (re)connection, where a lost connection is final: resources are
 * released, the context moves to DisconnectedState and the listener gets onDisconnected.
 */
package io.mpos.comlinks.serialport.state.impl;

import io.mpos.shared.helper.Log;

public class ConnectedSetupState extends AbstractConnectionState {


    protected String getStateName() {
        return "ConnectedSetupConnectionState";
    }

    @Override
    protected void onConnectionLost(boolean reopenPort) {
        Log.i("AbstractConnectedConnectionState", "Device is no longer available, retry needs port reopen=" + reopenPort);
        releaseResources();
        context.setState(new DisconnectedState());
        context.getCallback().onDisconnected();
    }
}
