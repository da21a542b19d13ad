/*
 * Bridges a TCP-connected accessory to the CommunicationModule contract. The constructor builds a
 * TcpIo for the configured remote and port and wraps it in a TcpConnectionHandler that reports
 * back through eventListener. connect and disconnect store a one-shot SuccessFailureListener and
 * return at once. The outcome arrives later, often on the transport's worker threads, as state,
 * data or error events. These events update the module's connection state, fire and clear the
 * stored listener, and forward received bytes to the communication delegate.
 */
package io.mpos.comlinks.tcp;

import bolts.Task;

import io.mpos.accessories.AccessoryConnectionState;
import io.mpos.accessories.AccessoryConnectionType;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.comlinks.tcp.connection.TcpConnectionHandler;
import io.mpos.comlinks.tcp.transport.TcpIo;
import io.mpos.comlinks.tcp.transport.TcpTransport;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.communicationmodules.CommunicationDelegate;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.communicationmodules.SuccessFailureListener;
import io.mpos.shared.concurrent.ConcurrentHelper;

import java.util.concurrent.Callable;

public class TcpCommunicationModule extends CommunicationModule {

    private TcpTransport io;
    private TcpConnectionHandler connection;
    private String deviceId;
    private SuccessFailureListener listener;


    public TcpCommunicationModule(AccessoryParameters parameters){
        super(parameters);
        mConnectionType = AccessoryConnectionType.TCP;
        io = new TcpIo(parameters.getTcpRemote(), parameters.getTcpPort());
        // eventListener is an instance field initialiser, which runs after super() returns and
        // before this line, so the handler receives a non-null listener even though the field is
        // declared further down.
        connection = new TcpConnectionHandler(io, eventListener);
        setConnectionState(AccessoryConnectionState.DISCONNECTED);
    }

    @Override
    public void sendData(byte[] data) {
        // CONNECTED_BUT_UNAVAILABLE also fails this check, so sends are refused while the
        // transport is reconnecting after a connection loss.
        if (getConnectionState() != AccessoryConnectionState.CONNECTED){
            throw new MposRuntimeException(ErrorType.ACCESSORY_NOT_CONNECTED, "Cannot send data to not connected accessory.");
        }
        connection.send(data);
    }

    @Override
    public void connect(CommunicationDelegate delegate, SuccessFailureListener listener) {
        // Only DISCONNECTED passes, but the state stays DISCONNECTED while an attempt is pending
        // because the handler does not forward CONNECTING. A second connect therefore gets
        // through, and TcpIo.connect then abandons the earlier attempt.
        if (getConnectionState() != AccessoryConnectionState.DISCONNECTED){
            throw new MposRuntimeException(ErrorType.ACCESSORY_ALREADY_CONNECTED, "Cannot connect to already connected accessory.");
        }
        setCommunicationDelegate(delegate);
        this.listener = listener;
        connection.connect();
    }

    @Override
    public void disconnect(SuccessFailureListener listener) {
        // This replaces any pending connect listener. TcpIo.disconnect reports DISCONNECTED
        // synchronously, so onDisconnected fires this listener before the method returns.
        this.listener = listener;
        connection.disconnect();
    }

    /**
     * The stored listener fires at most once. Clearing it means later CONNECTED or DISCONNECTED
     * events, such as a successful reconnect, stay silent unless a new connect or disconnect
     * stored another listener.
     */
    private void notifySuccess() {
        if (this.listener != null) {
            this.listener.onSuccess(this.deviceId);
            this.listener = null;
        }
    }

    private void notifyFailure(MposError error) {
        if (this.listener != null) {
            this.listener.onFailure(error);
            this.listener = null;
        }
    }

    private TcpEventListener eventListener = new TcpEventListener() {

        public void onConnected(String address) {
            // A repeated CONNECTED is ignored so the listener is not told twice. Coming from
            // CONNECTED_BUT_UNAVAILABLE after a reconnect, the state update proceeds.
            if (mConnectionState == AccessoryConnectionState.CONNECTED) {
                return;
            }
            TcpCommunicationModule.this.setConnectionState(AccessoryConnectionState.CONNECTED);
            TcpCommunicationModule.this.notifySuccess();
        }

        public void onConnectedUnavailable(String address) {
            // TcpIo announces a connection loss twice, once through setState and once directly,
            // and this check drops the second announcement.
            if (TcpCommunicationModule.this.mConnectionState == AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE) {
                return;
            }
            TcpCommunicationModule.this.setConnectionState(AccessoryConnectionState.CONNECTED_BUT_UNAVAILABLE);
        }

        public void onDisconnected(String address) {
            TcpCommunicationModule.this.setConnectionState(AccessoryConnectionState.DISCONNECTED);
            TcpCommunicationModule.this.notifySuccess();
            TcpCommunicationModule.this.deviceId = null;
        }

        public void onData(final byte[] data) {
            // Exceptions from the delegate are passed to
            // ConcurrentHelper.throwUncaughtExceptionOnMainThread rather than being left inside
            // the returned Task, which nothing here inspects.
            Task.call(new Callable() {
                public Void deliver() {
                    try {
                        if (TcpCommunicationModule.this.mDelegate != null) {
                            TcpCommunicationModule.this.mDelegate.onIncomingData(data);
                        }
                        return null;
                    } catch (Exception e) {
                        ConcurrentHelper.throwUncaughtExceptionOnMainThread(e);
                    }
                    return null;
                }

                @Override
                public Object call() { return deliver(); }

            });
        }

        // A connect error is reported for every failed attempt, but only the first reaches a
        // listener because notifyFailure clears it. During reconnecting there is usually no
        // listener left. The connection state is not changed here.
        public void onError(MposError error) {
            TcpCommunicationModule.this.notifyFailure(error);
        }
    };
}
