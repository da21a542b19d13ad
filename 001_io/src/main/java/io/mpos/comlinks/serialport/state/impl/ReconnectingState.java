/*
 * Tries to restore a connection that was lost while connected. It periodically pings the port with
 * the frame source's first frame, optionally reopening the port first, and passes each successful
 * response to a confirmer. When the confirmer finishes, it moves to ConnectedSetupState and
 * reports onConnected. A port error, a failed temporary close or, without reopening, a failed ping
 * moves to DisconnectedState and reports the error. Every exit, and stop(), cancels the pings and
 * removes the port listener.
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
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.communicationmodules.FinishListener;
import io.mpos.shared.helper.Log;
import io.mpos.specs.iso7816.ApduResponse;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class ReconnectingState implements State {

    /**
     * When true, the port is closed on start and each ping first reopens it. When false, pings go
     * to the port as it is.
     */
    private boolean reopenPort;
    private SerialPortIo port;
    private Context context;
    /**
     * Created with the instance and shut down for good by abortReconnect, so each reconnect
     * attempt needs a new ReconnectingState.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private ConnectionConfirmerWithTimeout reconnectTimer;
    private ResponseReader responseBuffer;

    public ReconnectingState(boolean reopenPort) {
        this.reopenPort = reopenPort;
    }

    public void start(final Context context, final SerialPortIo port) {
        Log.i("DisconnectedTryReconnectingConnectionState", "Starting state DisconnectedTryReconnectingConnectionState");
        this.port = port;
        this.context = context;
        this.reconnectTimer = new ConnectionConfirmerWithTimeout(this.context.getSettings(), new FinishListener() {
            @Override
            public void onFinished(Object o) {
                onReconnected();
            }
        });
        this.responseBuffer = new ResponseReader();
        this.port.addListener(portListener);
        // Scheduling happens before the close below; the first ping still waits
        // getLongTimeout ms.
        schedulePing();
        if (reopenPort) {
            closePortTemporarily();
        }
    }

    @Override
    public void stop() {
        Log.i("DisconnectedTryReconnectingConnectionState", "Stopping state DisconnectedConnectionState");
        abortReconnect();
    }

    @Override
    public void send(byte[] data, boolean withTimeout) {
        Log.w("DisconnectedTryReconnectingConnectionState", "Trying to send data while trying to reconnect");
    }

    /**
     * A close failure ends reconnecting at once through onError, which leaves the context in
     * DisconnectedState.
     */
    private void closePortTemporarily() {
        try {
            this.port.close();
            Log.i("DisconnectedTryReconnectingConnectionState", "Port has been temporarily closed...");
        } catch (MposRuntimeException e1) {
            onError(e1.getError());
        }
    }

    /**
     * The schedule uses a fixed delay, not a fixed rate. For example, with getLongTimeout 5000 and
     * getHeartbeatTimeout 1000, the first ping runs at 5000 ms and each later one 1000 ms after
     * the previous run has finished, so a slow reopen pushes later pings back.
     */
    private void schedulePing() {
        Runnable runnable = reopenPort ? createReopenPingTask() : createPingTask();
        Log.i("DisconnectedTryReconnectingConnectionState", "Scheduling pinging");
        int initialDelay = context.getSettings().getLongTimeout();
        int period = context.getSettings().getHeartbeatTimeout();
        scheduler.scheduleWithFixedDelay(runnable, initialDelay, period, TimeUnit.MILLISECONDS);
    }

    /**
     * The pings are stopped before the switch, so no late ping hits the port once
     * ConnectedSetupState has started.
     */
    private void onReconnected() {
        Log.i("DisconnectedTryReconnectingConnectionState", "Looks like meat's back on the menu, boys");
        abortReconnect();
        context.setState(new ConnectedSetupState());
        context.getCallback().onConnected();
    }

    private void onError(MposError error) {
        Log.i("DisconnectedTryReconnectingConnectionState", "An error occurred!");
        abortReconnect();
        context.setState(new DisconnectedState());
        context.getCallback().onError(error);
    }

    /**
     * shutdownNow also interrupts a ping that is running. This runs on both exits and from stop(),
     * which the context invokes when it replaces this state.
     */
    private void abortReconnect() {
        this.port.removeListener(portListener);
        this.scheduler.shutdownNow();
        this.reconnectTimer.stop();
    }

    /**
     * Unlike ConfirmationState, there is no per-ping timeout to cancel here; only the confirmer
     * decides when reconnecting is done.
     */
    private SerialPortListener portListener = new SerialPortListener() {
        @Override
        public void onData(byte[] data) {
            responseBuffer.feed(data);
            while (responseBuffer.hasFrame()) {
                final ApduResponse response = responseBuffer.nextResponse();
                if (new ResponseStatusChecker(response).isSuccess()) {
                    reconnectTimer.onMessageReceived();
                }
            }
        }

        @Override
        public void onError(MposError error) {
            ReconnectingState.this.onError(error);
        }
    };

    /**
     * Failures are caught and only logged, so the next scheduled run still happens. With
     * scheduleWithFixedDelay, an exception escaping run would stop all later runs.
     */
    private Runnable createReopenPingTask() {
        return new Runnable() {
            @Override
            public void run() {
                Log.i("DisconnectedTryReconnectingConnectionState", "Trying to open the port before pinging");
                try {
                    port.reconnect();
                    Log.i("DisconnectedTryReconnectingConnectionState", "Port reopened, sending a ping message...");

                    final FrameSource frameSource = context.getMessageProvider();
                    port.send(frameSource.getFirstFrame());

                    Log.i("DisconnectedTryReconnectingConnectionState", "Ping message sent");
                } catch (MposRuntimeException e1) {
                    Log.i("DisconnectedTryReconnectingConnectionState", "Cannot reopen port and write, " +
                            "this is not unexpected, we try again later");
                }
            }
        };
    }

    /**
     * Without reopening, a failed write is not retried: onError ends reconnecting and shuts down
     * the scheduler from within its own running task.
     */
    private Runnable createPingTask() {
        return new Runnable() {
            @Override
            public void run() {
                Log.i("DisconnectedTryReconnectingConnectionState", "Sending a ping message without reopen port...");

                try {
                    final FrameSource frameSource = context.getMessageProvider();
                    port.send(frameSource.getFirstFrame());
                } catch (MposRuntimeException e1) {
                    onError(e1.getError());
                }
            }
        };
    }
}
