/*
 * Owns a connected socket. run reads on this thread and forwards each chunk to the
 * ConnectedListener, while write sends bytes on the caller's thread. An end of stream or a read
 * failure is reported as onConnectionLost, which TcpIo turns into a reconnect, unless cancel
 * closed the socket on purpose. The streams are taken once in the constructor, so the socket must
 * already be connected.
 */
package io.mpos.comlinks.tcp.transport.threads;

import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class ConnectedThread extends Thread {
    private Socket socket;
    private InputStream inputStream;
    private OutputStream outputStream;
    /**
     * Set before cancel closes the socket, so the read that fails from the close is recognised as
     * deliberate.
     */
    private volatile boolean cancelled;
    private ConnectedListener listener;

    public ConnectedThread(Socket socket, ConnectedListener listener) {
        Log.d("ConnectedThread", "create ConnectedThread");
        this.socket = socket;
        this.listener = listener;
        InputStream tmpIn = null;
        OutputStream tmpOut = null;

        // Get the socket input and output streams
        try {
            tmpIn = socket.getInputStream();
            tmpOut = socket.getOutputStream();
        } catch (IOException e) {
            // On failure the streams stay null. run's first read then throws and is reported as a
            // lost connection unless cancelled, and write only logs.
            Log.e("ConnectedThread", "temp sockets not created", e);
        }

        this.inputStream = tmpIn;
        this.outputStream = tmpOut;
    }

    public void run() {
        Log.i("ConnectedThread", "BEGIN mConnectedThread");
        // Up to 1024 bytes per read, so larger messages arrive split across several onIncomingData
        // calls for the receiver to reassemble.
        byte[] buffer = new byte[1024];

        try {
            while (true) {
                int bytesAvailable = this.inputStream.read(buffer);

                if (bytesAvailable == -1) {
                    //we received no buffer, this indicates that the stream is closed. We can no longer read anything.
                    notifyConnectionLost();
                    return;
                } else if (bytesAvailable == 0) {
                    //nothing to do
                } else if (bytesAvailable > buffer.length) {
                    notifyError(new DefaultMposError(ErrorType.ACCESSORY_ERROR, "reading from stream yielded incorrect number of bytes: "+bytesAvailable));
                    return;
                } else {
                    Log.d("ConnectedThread", "available bytes= " + bytesAvailable);

                    //copy all the bytes from the buffer
                    byte[] out = new byte[bytesAvailable];
                    // A fresh array is needed because the next read reuses buffer; for example, a
                    // 300-byte read yields a 300-byte array.
                    System.arraycopy(buffer, 0, out, 0, bytesAvailable);
                    notifyIncomingData(out);
                }
            }
        } catch (Exception e) {
            // Closing the socket in cancel makes read throw. The flag separates that case from a
            // real failure, which triggers a reconnect.
            if (this.cancelled) {
                Log.d("ConnectedThread", "input stream reading is done.");
            } else {
                notifyConnectionLost();
                Log.e("ConnectedThread", "input stream reading is done.", e);
            }
        }
    }

    public void write(byte[] buffer) {
        Log.d("ConnectedThread", "write");
        try {
            // Runs on the caller's thread and may block. A failure is only logged, so the caller
            // is not told that the data was not sent.
            this.outputStream.write(buffer);
        } catch (Exception e) {
            Log.e("ConnectedThread", "Exception during write", e);
        }
    }

    public void cancel() {
        this.cancelled = true;
        Log.d("ConnectedThread", "ConnectedThread#cancel");
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            Log.e("ConnectedThread", "close() of connect mSocket failed", e);
        }
    }

    private void notifyError(MposError error) {
        this.listener.onError(error);
    }

    private void notifyIncomingData(byte[] out) {
        this.listener.onIncomingData(out);
    }

    private void notifyConnectionLost() {
        this.listener.onConnectionLost();
    }
}
