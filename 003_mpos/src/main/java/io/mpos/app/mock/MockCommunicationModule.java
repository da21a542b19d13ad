/*
 * Fakes a communication channel for mock accessories. Connect and disconnect change the state at
 * once, then wait the active mock configuration's short delay on a background task before
 * reporting success. Data sent to it is discarded.
 */
package io.mpos.app.mock;

import bolts.Task;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryOptions;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;

import java.util.concurrent.Callable;

public class MockCommunicationModule extends CommunicationModule {

    public MockCommunicationModule(AccessoryOptions options) {
        // Only the family is taken from the options, and the built parameters are marked as
        // mocked.
        super(new AccessoryParameters.Builder(options.getFamily()).mocked().build());
    }

    @Override
    public void connect(CommunicationDelegate delegate, SuccessFailureListener listener) {
        // The state is set before the background task, so a check right after connect() already
        // sees CONNECTED; the listener hears of success only after the delay.
        mConnectionState = AccessoryConnectionState.CONNECTED;
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws InterruptedException {
                // The delay is read when the task runs, so a change to the active configuration
                // made after the call still applies. The listener is therefore called on a
                // background thread, not the caller's.
                Thread.sleep(DefaultMockConfiguration.getActiveConfiguration().getDelayShort());
                setConnectionState(AccessoryConnectionState.CONNECTED);
                listener.onSuccess(null);
                return null;
            }
        });
    }

    @Override
    public void disconnect(SuccessFailureListener listener) {
        mConnectionState = AccessoryConnectionState.DISCONNECTED;
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws InterruptedException {
                Thread.sleep(DefaultMockConfiguration.getActiveConfiguration().getDelayShort());
                setConnectionState(AccessoryConnectionState.DISCONNECTED);
                listener.onSuccess(null);
                return null;
            }
        });
    }

    /**
     * Discards the bytes; nothing is sent or answered.
     */
    @Override
    public void sendData(byte[] data) {

    }
}
