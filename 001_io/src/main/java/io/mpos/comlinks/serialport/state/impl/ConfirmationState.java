/*
 * Confirms a freshly opened link before it is reported as connected. On start it sends the first
 * frame as a ping and arms a ping timeout of getOpenTimeout ms. A successful response cancels that
 * timeout and is passed to the confirmer, whose finish callback moves the context to
 * ConnectedSetupState and reports onConnected. A first timeout reconnects the port and pings
 * again. A second timeout, or any port error, disconnects, moves to DisconnectedState and reports
 * an error. Outgoing data is dropped throughout.
 */
package io.mpos.comlinks.serialport.state.impl;

import io.mpos.comlinks.serialport.io.SerialPortIo;
import io.mpos.comlinks.serialport.io.SerialPortListener;
import io.mpos.comlinks.serialport.context.Context;
import io.mpos.comlinks.serialport.doctor.monitor.ConnectionConfirmerWithTimeout;
import io.mpos.comlinks.serialport.doctor.monitor.ResponseReader;
import io.mpos.comlinks.serialport.doctor.monitor.ResponseStatusChecker;
import io.mpos.comlinks.serialport.doctor.frames.FrameSource;
import io.mpos.comlinks.serialport.state.State;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.communicationmodules.FinishListener;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.specs.iso7816.ApduResponse;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class ConfirmationState implements State {
    private Context context;
    private SerialPortIo port;
    private ConnectionConfirmerWithTimeout confirmationTimer;
    private ResponseReader responseBuffer;
    private ScheduledFuture pingTimeoutTask;
    private ScheduledExecutorService pingTimeoutExecutor;
    /**
     * Counts expired ping timeouts since start; the count decides between retrying and giving up.
     */
    private int pingTimeoutCount;

    /**
     * The listener is registered before the first ping is sent, so the reply to that ping is not
     * missed.
     */
    @Override
    public void start(final Context context, final SerialPortIo port) {
        Log.i("ConnectionNeedsConfirmationConnectionState", "Starting state ConnectionNeedsConfirmationConnectionState");
        this.context = context;
        this.port = port;
        this.confirmationTimer = new ConnectionConfirmerWithTimeout(context.getSettings(), new FinishListener() {
            @Override
            public void onFinished(Object o) {
                onConfirmed();
            }
        });
        this.responseBuffer = new ResponseReader();
        this.pingTimeoutExecutor = Executors.newSingleThreadScheduledExecutor();
        this.port.addListener(portListener);
        this.pingTimeoutCount = 0;
        startPinging();
    }

    @Override
    public void stop() {
        Log.i("ConnectionNeedsConfirmationConnectionState", "Stopping state ConnectionNeedsConfirmationConnectionState");
        releaseResources();
    }

    @Override
    public void send(byte[] data, boolean withTimeout) {
        Log.w("ConnectionNeedsConfirmationConnectionState", "Trying to send data while waiting for link confirmation");
        // drop data
    }

    /**
     * The timeout is scheduled before the ping is written, so a reply cannot arrive before there
     * is a task for the listener to cancel.
     */
    private void startPinging() {
        schedulePingTimeout();
        sendPing();
    }

    private void sendPing() {
        try {
            final FrameSource frameSource = context.getMessageProvider();
            port.send(frameSource.getFirstFrame());
        } catch (MposRuntimeException e1) {
            onError(e1.getError());
        }
    }

    private void schedulePingTimeout() {
        final Runnable timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                onPingTimeout();
            }
        };
        this.pingTimeoutTask = pingTimeoutExecutor.schedule(timeoutRunnable, context.getSettings().getOpenTimeout(), TimeUnit.MILLISECONDS);
    }

    /**
     * Example: the first expiry raises the count to 1, which is below 2, so the port is
     * reconnected and pinging restarts with a new timeout. The second expiry raises it to 2, and
     * the phase ends with ACCESSORY_NOT_CONNECTED. A failed reconnect ends the phase at once
     * through onError.
     */
    private void onPingTimeout() {
        this.pingTimeoutCount++;
        Log.i("ConnectionNeedsConfirmationConnectionState", "Confirm ping timed out, count " + pingTimeoutCount);
        // Retry once with a reconnected port, then give up
        if (pingTimeoutCount < 2) {
            try {
                port.reconnect();
            } catch (MposRuntimeException e) {
                onError(e.getError());
                return;
            }
            startPinging();
        } else {
            abortConfirmation();
            context.setState(new DisconnectedState());
            context.getCallback().onError(new DefaultMposError(ErrorType.ACCESSORY_NOT_CONNECTED));
        }
    }

    /**
     * Shared exit for send failures and port errors: the port is disconnected before the switch to
     * DisconnectedState, and only then is the listener told the error.
     */
    private void onError(final MposError error) {
        Log.i("ConnectionNeedsConfirmationConnectionState", "Error occurred during confirmation phase");
        abortConfirmation();
        context.setState(new DisconnectedState());
        context.getCallback().onError(error);
    }

    /**
     * Resources are released before the switch, so no further ping timeout or port data reaches
     * this state once ConnectedSetupState has started.
     */
    private void onConfirmed() {
        Log.i("ConnectionNeedsConfirmationConnectionState", "Timeout is out and no others are waiting, connection confirmed!");
        releaseResources();
        context.setState(new ConnectedSetupState());
        context.getCallback().onConnected();
    }

    private void abortConfirmation() {
        port.disconnect();
        releaseResources();
    }

    /**
     * Cancels any pending timeout with interruption and shuts the executor down, so this instance
     * cannot schedule again after being released.
     */
    private void releaseResources() {
        this.port.removeListener(portListener);
        if (this.pingTimeoutTask != null) {
            this.pingTimeoutTask.cancel(true);
        }
        this.pingTimeoutExecutor.shutdown();
        this.confirmationTimer.stop();
    }

    /**
     * Only responses whose status checks as success count. Each one cancels the current ping
     * timeout and is reported to the confirmer; other frames are ignored.
     */
    private SerialPortListener portListener = new SerialPortListener() {
        @Override
        public void onData(byte[] data) {
            responseBuffer.feed(data);
            while (responseBuffer.hasFrame()) {
                final ApduResponse response = responseBuffer.nextResponse();
                if (new ResponseStatusChecker(response).isSuccess()) {
                    pingTimeoutTask.cancel(true);
                    confirmationTimer.onMessageReceived();
                }
            }
        }

        @Override
        public void onError(MposError error) {
            ConfirmationState.this.onError(error);
        }
    };
}
