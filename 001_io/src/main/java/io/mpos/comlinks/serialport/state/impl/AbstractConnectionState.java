/*
 * Shared behaviour of the connected phases. On start the state listens to the port and runs a
 * disconnection detector and a command timeout, and all three report to the subclass's
 * onConnectionLost. Incoming bytes cancel any pending timeout and go raw to the context listener.
 * They are also parsed into APDU responses, whose status can end the connection too. send arms the
 * timeout before writing, and releaseResources undoes what start set up. start must therefore run
 * before send or stop, since both use objects it creates.
 */
package io.mpos.comlinks.serialport.state.impl;

import io.mpos.comlinks.serialport.io.SerialPortIo;
import io.mpos.comlinks.serialport.io.SerialPortListener;
import io.mpos.comlinks.serialport.context.Context;
import io.mpos.comlinks.serialport.doctor.monitor.DisconnectionDetector;
import io.mpos.comlinks.serialport.doctor.monitor.DisconnectionDetector.DisconnectionListener;
import io.mpos.comlinks.serialport.doctor.monitor.ResponseReader;
import io.mpos.comlinks.serialport.doctor.monitor.ResponseStatusChecker;
import io.mpos.comlinks.serialport.doctor.monitor.TimeoutDetector;
import io.mpos.comlinks.serialport.doctor.monitor.TimeoutDetector.TimeoutListener;
import io.mpos.comlinks.serialport.state.State;
import io.mpos.errors.MposError;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.helper.Log;
import io.mpos.specs.iso7816.ApduResponse;

import java.util.Arrays;

public abstract class AbstractConnectionState implements State {

    protected Context context;
    protected SerialPortIo port;
    protected ResponseReader responseBuffer;
    protected DisconnectionDetector heartbeat;
    protected TimeoutDetector timeout;

    private TimeoutListener timeoutListener = new TimeoutListener() {
        @Override
        public void onTimeout() {
            onConnectionLost(true);
        }
    };

    private DisconnectionListener heartbeatListener = new DisconnectionListener() {
        @Override
        public void onDisconnected() {
            onConnectionLost(true);
        }
    };

    /**
     * Any data or port error counts as an answer and cancels the pending command timeout. The
     * listener gets the original array while parsing works on a copy, so changes the listener
     * makes to its array cannot alter what handleData sees.
     */
    private SerialPortListener portListener = new SerialPortListener() {
        @Override
        public void onData(byte[] data) {
            timeout.cancel();
            byte[] copy = Arrays.copyOf(data, data.length);
            context.getCallback().onDataReceived(data);
            handleData(copy);
        }

        @Override
        public void onError(MposError error) {
            timeout.cancel();
            context.getCallback().onError(error);
        }
    };


    protected abstract String getStateName();

    public void start(final Context context, final SerialPortIo port) {
        Log.i(getStateName(), "Starting state");
        this.context = context;
        this.port = port;
        this.responseBuffer = new ResponseReader();
        this.port.addListener(portListener);
        this.timeout = new TimeoutDetector(timeoutListener);
        this.heartbeat = new DisconnectionDetector(this.port, context.getSettings(), heartbeatListener);
        this.heartbeat.start();
        this.context = context;
    }

    public void stop() {
        Log.i(getStateName(), "Stopping state");
        releaseResources();
    }

    /**
     * The timeout is armed before the write so that a fast reply can still cancel it. A failed
     * write is treated like a lost connection rather than passed on as an error.
     */
    public void send(byte[] data, boolean withTimeout) {

        if (withTimeout) {
            int timeoutMs = context.getSettings().getCommandTimeout();
            timeout.schedule(timeoutMs);
        }

        try {
            port.send(data);
        } catch (MposRuntimeException e1) {
            onConnectionLost(true);
        }
    }


    /**
     * Bytes are buffered until whole frames exist. A response of type 10, 11 or 12 ends the
     * connection; any other status is ignored here.
     */
    public void handleData(byte[] data) {
        this.responseBuffer.feed(data);


        while (responseBuffer.hasFrame()) {

            final ApduResponse response = responseBuffer.nextResponse();
            ResponseStatusChecker checker = new ResponseStatusChecker(response);
            if (checker.isType10() || checker.isType11()) {
                onConnectionLost(true);
            } else if (checker.isType12()) {
                onConnectionLost(true);
            }
        }

    }

    protected abstract void onConnectionLost(boolean reopenPort);

    protected void releaseResources() {
        this.port.removeListener(portListener);
        this.heartbeat.stop();
        this.timeout.stop();
    }
}
