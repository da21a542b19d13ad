/*
 * Simulates connecting to and disconnecting from an accessory without any real transport. Each
 * call waits for the configured short delay on a background task, updates the connection state and
 * then reports to the listener. The result of connect is chosen by the connection behaviour read
 * from the mock configuration when the delay ends, so changing it between calls changes the next
 * outcome. Data sent through the module is dropped.
 */
package io.mpos.mock.accessories;

import bolts.Task;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.errors.ErrorType;
import io.mpos.mock.MockConfiguration;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.errors.DefaultMposError;

import java.util.concurrent.Callable;

public final class MockCommunicationModule extends CommunicationModule {

    public MockCommunicationModule(AccessoryParameters accessoryParameters) {
        super(accessoryParameters);
    }

    @Override
    public final void connect(final CommunicationDelegate communicationDelegate, final SuccessFailureListener
            listener) {

        // Runs as a Bolts background task, so connect returns at once and the listener is called
        // later from another thread.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() throws InterruptedException {
                Thread.sleep(DefaultMockConfiguration.getInstance().getDelayShort());

                // Read after the sleep rather than before, so a behaviour change made during the
                // delay still applies to this attempt.
                MockConfiguration.AccessoryConnectionBehavior response = DefaultMockConfiguration.getInstance()
                        .getAccessoryConnectionBehavior();
                // SUCCESS sets CONNECTED and passes null as the success value. NOT_FOUND and BUSY
                // both set DISCONNECTED and tell the caller apart only by the error type.
                switch (response) {
                    case SUCCESS:
                        setConnectionState(AccessoryConnectionState.CONNECTED);
                        listener.onSuccess(null);
                        break;
                    case NOT_FOUND:
                        setConnectionState(AccessoryConnectionState.DISCONNECTED);
                        listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_NOT_FOUND,
                                "Mock AccessortConnectionBehaviour.NOT_FOUND"));
                        break;
                    case BUSY:
                        setConnectionState(AccessoryConnectionState.DISCONNECTED);
                        listener.onFailure(new DefaultMposError(ErrorType.ACCESSORY_BUSY,
                                "Mock AccessortConnectionBehaviour.BUSY"));
                        break;
                }

                return null;
            }
        });
    }

    @Override
    public final void disconnect(final SuccessFailureListener listener) {
        // Disconnect has a single outcome: after the short delay the state always becomes
        // DISCONNECTED and onSuccess(null) is called.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public final Object call() throws InterruptedException {
                Thread.sleep(DefaultMockConfiguration.getInstance().getDelayShort());
                setConnectionState(AccessoryConnectionState.DISCONNECTED);
                listener.onSuccess(null);

                return null;
            }
        });
    }

    /**
     * Empty body: outgoing bytes are discarded, and nothing is sent back to the delegate in reply.
     */
    @Override
    public final void sendData(byte[] data) {
    }
}
