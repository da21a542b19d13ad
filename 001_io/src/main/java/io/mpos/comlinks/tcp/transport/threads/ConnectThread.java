/*
 * Opens the socket for TcpIo on a background thread. Each attempt creates a fresh Socket with a
 * 5000 ms connect timeout, and failures are mapped to ACCESSORY_BUSY, ACCESSORY_NOT_FOUND or
 * ACCESSORY_ERROR. cancel may be called from another thread at any time. The volatile flag is
 * checked around the blocking steps, and closing the socket makes a blocked connect fail.
 */
package io.mpos.comlinks.tcp.transport.threads;

import io.mpos.errors.ErrorType;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Makes one connect attempt, or in reconnect mode retries without end. The result goes to the
 * listener as onSocketConnected or onConnectError.
 */
public class ConnectThread extends Thread {
    private Socket socket;
    private String host;
    private int port;
    /**
     * Counts attempts for the log and for the one-attempt limit, which applies only outside
     * reconnect mode.
     */
    private int attempts;
    private boolean reconnecting;
    /**
     * Volatile so that a cancel from TcpIo's thread is seen by this running loop.
     */
    private volatile boolean cancelled;
    private ConnectListener listener;

    private final int maxAttempts = 1;

    public ConnectThread(String host,  int port, boolean reconnecting, ConnectListener listener) {
        this.host = host;
        this.port = port;
        this.reconnecting = reconnecting;
        this.listener = listener;
    }

    @Override
    public void run() {
        Log.i("ConnectThread", "BEGIN mConnectThread");
        setName("ConnectThread");


        //we track the time it takes to reconnect
        long startTime = System.currentTimeMillis();

        // With reconnecting false the body runs once: after a failed attempt, attempts is 1 and 1
        // < 1 ends the loop. With reconnecting true the condition never turns false, so only
        // cancellation, success or an early return exits.
        while(this.reconnecting || this.attempts < this.maxAttempts) {

            if (this.cancelled == true) return;

            this.attempts++;

            if (this.reconnecting) {
                // The pause comes before every reconnect attempt, including the first. Attempts
                // therefore start about 15 s apart when refused at once and about 20 s apart when
                // the 5000 ms timeout runs out.
                ThreadHelper.sleep(15000L);
            }


            if (this.reconnecting) {
                // The figure is whole seconds since this thread started; for example, 47300 ms
                // elapsed logs 47.
                Log.i("ConnectThread", "Trying to connect after a connection loss, device=" + host+":"+port + ". No signs of life since="+((System.currentTimeMillis()-startTime)/1000));
            } else {
                Log.i("ConnectThread", "Trying to connect. device=" + host+":"+port + " attempts=[" + this.attempts + "/" + maxAttempts + "]");
            }

            // Open a TCP socket to the given host and port
            try {

                // Rechecked because cancel may arrive during the pause.
                if (this.cancelled == true) return;

                this.socket = new Socket();
                socket.connect(new InetSocketAddress(host,port), 5000);

                // If a reconnect was cancelled continue here
                if (this.cancelled == true) {
                    // A connect that completes after cancel is closed and not reported, so TcpIo
                    // never receives a socket it has abandoned.
                    if (socket != null) {
                        socket.close();
                    }
                    return;
                }

                // reset the ConnectThread because we're done
                // Start the connected thread
                notifyConnected(socket);
                
                return;

            } catch (ConnectException e) {
                Log.e("ConnectThread", "connect failed. error=" + e.getLocalizedMessage());
                // A refused connection outside reconnect mode is reported as ACCESSORY_BUSY and
                // ends the thread. In reconnect mode it counts as ACCESSORY_NOT_FOUND and the loop
                // retries.
                if (e.getMessage().contains("refused") && !this.reconnecting) {
                    notifyFailure(ErrorType.ACCESSORY_BUSY, e);
                    return;
                } else {
                    notifyFailure(ErrorType.ACCESSORY_NOT_FOUND, e);
                }
            } catch (SocketTimeoutException e) {
                Log.e("ConnectThread", "connect failed. error=" + e.getLocalizedMessage());
                notifyFailure(ErrorType.ACCESSORY_NOT_FOUND, e);
            } catch (IOException e1) {
                Log.e("ConnectThread", "connect failed. error=" + e1.getLocalizedMessage());
                // Any other IOException, including the one caused when cancel closes the socket
                // mid-connect, is reported as ACCESSORY_ERROR. The next loop check then returns if
                // cancelled.
                notifyFailure(ErrorType.ACCESSORY_ERROR, e1);
            }
        }

    }

    public void cancel() {
        // The flag is set before closing, so the loop finds it set when its connect fails from the
        // close.
        this.cancelled = true;
        Log.d("ConnectThread", "ConnectThread#cancel");
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e) {
            Log.e("ConnectThread", "close() of connect socket failed", e);
        }
    }

    private void notifyConnected(Socket socket) {
        this.listener.onSocketConnected(socket);
    }

    /**
     * Types other than ACCESSORY_BUSY and ACCESSORY_NOT_FOUND all become ACCESSORY_ERROR, and the
     * cause is attached before the error is reported.
     */
    private void notifyFailure(ErrorType type, Exception e) {
        DefaultMposError mposError = null;

        if (type == ErrorType.ACCESSORY_BUSY) {
            mposError = new DefaultMposError(ErrorType.ACCESSORY_BUSY, "Connecting failed! Accessory is busy/already in use");
        } else if (type == ErrorType.ACCESSORY_NOT_FOUND) {
            mposError = new DefaultMposError(ErrorType.ACCESSORY_NOT_FOUND, "Connecting failed! Perhaps the device(s) is/are off. You may also want to check if you have specified the right remote and port");
        } else {
            mposError = new DefaultMposError(ErrorType.ACCESSORY_ERROR, "Connecting failed! There was an error connecting to the device. Check the exception for more information on this.");
        }
        mposError.add(e);
        this.listener.onConnectError(mposError);
    }
}
