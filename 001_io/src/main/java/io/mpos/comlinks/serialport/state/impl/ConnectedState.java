/*
 * Steady connected phase, where a lost connection is not final: resources are released, the
 * context moves to ReconnectingState with the same reopenPort flag, and onConnectedUnavailable is
 * reported.
 */
package io.mpos.comlinks.serialport.state.impl;

import io.mpos.shared.helper.Log;

public class ConnectedState extends AbstractConnectionState {


    protected String getStateName() {
        return "ConnectedConnectionState";
    }

    @Override
    protected void onConnectionLost(boolean reopenPort) {
        Log.i(getStateName(), "Device is no longer available, retry needs port reopen=" + reopenPort);
        releaseResources();
        context.setState(new ReconnectingState(reopenPort));
        context.getCallback().onConnectedUnavailable();
    }
}
