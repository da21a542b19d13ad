/*
 * Ends a connection. If the port is still connected, it writes the frame source's second frame and
 * disconnects after getRetryDelay ms; otherwise it does nothing. stop only logs, and send drops
 * data.
 */
package io.mpos.comlinks.serialport.state.impl;

import bolts.Continuation;
import bolts.Task;

import io.mpos.comlinks.serialport.io.SerialPortIo;
import io.mpos.comlinks.serialport.context.Context;
import io.mpos.comlinks.serialport.doctor.frames.FrameSource;
import io.mpos.comlinks.serialport.state.State;
import io.mpos.errors.MposRuntimeException;
import io.mpos.shared.helper.Log;

public class DisconnectedState implements State {

    @Override
    public void start(final Context context, final SerialPortIo port) {
        Log.i("DisconnectedConnectionState", "Starting state DisconnectedConnectionState");

        if(port.isConnected() == false) { return; }

        // Send the second frame, then disconnect once the retry delay has passed
        final FrameSource frameSource = context.getMessageProvider();
        // A failed write is ignored, so the delayed disconnect is still scheduled.
        try {
            port.send(frameSource.getSecondFrame());
        } catch (MposRuntimeException e1) {

        }

        // The disconnect runs on a Bolts task after getRetryDelay ms; stop() does not cancel
        // it.
        Task.delay(context.getSettings().getRetryDelay()).continueWith(new Continuation<Void, Void>() {
            // A disconnect failure is swallowed and the task result is null, so nothing is
            // reported.
            @Override
            public Void then(Task<Void> task) {
                try {
                    port.disconnect();
                } catch (MposRuntimeException e2) {

                }
                return null;
            }
        });

    }


    @Override
    public void stop() {
        Log.i("DisconnectedConnectionState", "Stopping state DisconnectedConnectionState");
    }

    /**
     * Frames are logged and discarded; the expectsResponse flag has no effect here.
     */
    @Override
    public void send(final byte[] frame, boolean expectsResponse) {
        Log.w("DisconnectedConnectionState", "Trying to send data while being disconnected");
    }

}
