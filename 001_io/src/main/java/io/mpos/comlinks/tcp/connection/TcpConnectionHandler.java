/*
 * Translates TcpIo's transport callbacks into TcpEventListener calls, adding the host:port address
 * read once from the transport. connect, send and disconnect pass straight through to the
 * transport. The handler attaches itself as the transport's listener on connect and detaches after
 * disconnect.
 */
package io.mpos.comlinks.tcp.connection;

import io.mpos.comlinks.tcp.TcpEventListener;
import io.mpos.comlinks.tcp.transport.TcpIoListener;
import io.mpos.comlinks.tcp.transport.TcpTransport;
import io.mpos.comlinks.tcp.transport.state.ConnectionState;
import io.mpos.errors.MposError;

public class TcpConnectionHandler implements TcpIoListener {

    private String address;
    private TcpTransport io;
    private TcpEventListener listener;

    public TcpConnectionHandler(TcpTransport io, TcpEventListener listener){
        this.io = io;
        this.address = this.io.getAddress();
        this.listener = listener;
    }

    public void connect() {
        // Attaching before connecting ensures that state changes and a quick result from the
        // connect thread reach this handler.
        this.io.setListener(this);
        this.io.connect();
    }

    public void send(final byte[] bytes) {
        this.io.write(bytes);
    }

    public void disconnect() {
        this.io.disconnect();
        // Detaching only after disconnect lets the DISCONNECTED state reach the module and
        // complete its disconnect listener; reversed, the module would never hear it.
        this.io.resetListener();
    }

    @Override
    public void onStateChanged(ConnectionState connectionState) {
        // Other states, such as CONNECTING and DISCONNECTING, produce no callback, so the module
        // only sees these three.
        switch (connectionState) {
            case CONNECTED:
                this.listener.onConnected(this.address);
                break;
            case CONNECTED_UNAVAILABLE:
                this.listener.onConnectedUnavailable(this.address);
                break;
            case DISCONNECTED:
                this.listener.onDisconnected(this.address);
                break;
        }
    }

    @Override
    public void onIncomingData(byte[] bytes) {
        this.listener.onData(bytes);
    }

    @Override
    public void onError(MposError mposError) {
        this.listener.onError(mposError);
    }
}
