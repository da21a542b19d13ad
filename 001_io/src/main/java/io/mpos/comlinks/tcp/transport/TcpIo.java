/*
 * Owns the socket lifecycle for one host and port using two worker threads: a ConnectThread that
 * opens the socket and a ConnectedThread that reads and writes it. connect starts a ConnectThread,
 * whose onSocketConnected callback starts a ConnectedThread and moves the state to CONNECTED. When
 * reading ends unexpectedly, onConnectionLost enters reconnect mode and calls connect again. The
 * new thread keeps retrying until disconnect cancels both threads and leaves reconnect mode. State
 * changes, data and errors all go to the attached TcpIoListener, or to a logging default when none
 * is attached.
 */
package io.mpos.comlinks.tcp.transport;

import io.mpos.comlinks.tcp.transport.threads.ConnectListener;
import io.mpos.comlinks.tcp.transport.threads.ConnectThread;
import io.mpos.comlinks.tcp.transport.threads.ConnectedListener;
import io.mpos.comlinks.tcp.transport.threads.ConnectedThread;
import io.mpos.comlinks.tcp.transport.state.ConnectionState;
import io.mpos.errors.MposError;
import io.mpos.shared.helper.Log;

import java.net.Socket;

public class TcpIo implements ConnectListener, ConnectedListener, TcpTransport{
    
    private String address; // remote_address

    private String host;
    private int port;
    private ConnectionState state;
    /**
     * Set by onConnectionLost and cleared only by disconnect; passed to each new ConnectThread to
     * select endless retries.
     */
    private boolean reconnecting;
    private TcpIoListener listener;

    /**
     * A shared listener that only logs, keeping the listener field non-null before setListener and
     * after resetListener, so callbacks never need a null check.
     */
    private static TcpIoListener defaultListener = new TcpIoListener() {
        @Override
        public void onStateChanged(ConnectionState state) {
            Log.d("DefaultTcpIo", "defaultListener:onStateChanged --- No listener Attached");
        }

        @Override
        public void onIncomingData(byte[] bytes) {
            Log.d("DefaultTcpIo", "defaultListener:onIncomingData --- No listener Attached");
        }

        @Override
        public void onError(MposError mposError) {
            Log.d("DefaultTcpIo", "defaultListener:onIncomingDataError --- No listener Attached");
        }
    };

    private ConnectThread connectThread;
    private ConnectedThread connectedThread;

    public TcpIo(String host, int port){
        this.host = host;
        this.port = port;
        // For example, host "pos" and port 2000 give "pos:2000".
        this.address = this.host + ":" + this.port;
        this.state = ConnectionState.IDLE;
        this.reconnecting = false;
        this.listener = defaultListener;
    }

    @Override
    public void connect() {
        // A second connect while still CONNECTING abandons the pending attempt, leaving one
        // ConnectThread working.
        if (this.state == ConnectionState.CONNECTING) {
            if (this.connectThread != null) {
                this.connectThread.cancel();
                this.connectThread = null;
            }
        }
        // An existing live connection is also dropped, so connect acts as a restart.
        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }
        // After a connection loss, and until disconnect() ends reconnect mode, every ConnectThread
        // created here retries until it is cancelled.
        this.connectThread = new ConnectThread(this.host, this.port, this.reconnecting , this);
        this.connectThread.start();
        setState(ConnectionState.CONNECTING);
    }

    @Override
    public void disconnect() {
        // State changes are reported on the caller's thread, so DISCONNECTING and then
        // DISCONNECTED both reach the listener before this method returns.
        setState(ConnectionState.DISCONNECTING);
        Log.d("DefaultTcpIo", "disconnect");
        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }
        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        // Leaving reconnect mode here means the next connect makes a single attempt again.
        this.reconnecting = false;
        setState(ConnectionState.DISCONNECTED);
    }

    @Override
    public void write(byte[] out) {
        ConnectedThread r;
        // The check and the read of the thread share the lock held by startConnected, which sets
        // the thread before announcing CONNECTED. The write itself runs outside the lock on the
        // caller's thread, and data offered while not CONNECTED is dropped without notice.
        synchronized (this) {
            if (this.state != ConnectionState.CONNECTED){
                return;
            }
            r = this.connectedThread;
        }
        r.write(out);
    }

    @Override
    public void setListener(TcpIoListener listener) {
        this.listener = listener;
    }

    @Override
    public void resetListener() {
        this.listener = defaultListener;
    }

    @Override
    public String getAddress() {
        return this.address;
    }

    /**
     * Stores and announces the state in one step; callers include worker threads, so listener code
     * runs on whichever thread changed the state.
     */
    private void setState(ConnectionState state) {
        this.state = state;
        this.listener.onStateChanged(state);
    }

    @Override
    public void onSocketConnected(Socket socket) {
        // Clearing the reference first matters: startConnected cancels any remaining
        // ConnectThread, and cancelling this one would close the very socket it just handed over.
        this.connectThread = null;
        startConnected(socket);
    }

    @Override
    public void onConnectError(MposError mposError) {
        // The state stays CONNECTING after a failed single attempt, until connect or disconnect is
        // called again.
        this.listener.onError(mposError);
    }

    @Override
    public void onIncomingData(byte[] out) {
        this.listener.onIncomingData(out);
    }

    @Override
    public void onError(MposError mposError) {
        this.listener.onError(mposError);
    }

    @Override
    public void onConnectionLost() {
        // Called from the ConnectedThread's read loop when the stream ends or fails, so everything
        // below runs on that thread.
        Log.i("DefaultTcpIo", "lost connection to device="+this.address);
        synchronized (this) {
            // Listeners hear CONNECTED_UNAVAILABLE here and again after the lock; the module
            // ignores the repeat.
            setState(ConnectionState.CONNECTED_UNAVAILABLE);
            if (this.connectedThread != null) {
                this.connectedThread.cancel();
                this.connectedThread = null;
            }
            if (this.connectThread != null) {
                this.connectThread.cancel();
                this.connectThread = null;
            }
        }
        this.listener.onStateChanged(ConnectionState.CONNECTED_UNAVAILABLE);
        // Set before connect so the new ConnectThread retries without end, each try preceded by
        // its 15000 ms pause.
        this.reconnecting = true;
        this.connect();
    }

    /**
     * Synchronized with write and the loss handler, so that connectedThread is replaced before
     * CONNECTED becomes visible to write.
     */
    private synchronized void startConnected(Socket socket) {
        Log.d("DefaultTcpIo", "connected");

        if (this.connectThread != null) {
            this.connectThread.cancel();
            this.connectThread = null;
        }
        if (this.connectedThread != null) {
            this.connectedThread.cancel();
            this.connectedThread = null;
        }

        // Start the thread to manage the connection and perform transmissions
        connectedThread = new ConnectedThread(socket, this);
        connectedThread.start();


        setState(ConnectionState.CONNECTED);
    }


}
