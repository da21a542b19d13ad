/*
 * Holds the port, listener, frame source and settings given at construction and drives the state
 * machine over them. setState stops the current state and starts the next one on the same port.
 * The getters give every state the same shared collaborators.
 */
package io.mpos.comlinks.serialport.context.impl;

import io.mpos.comlinks.serialport.SerialPortListener;
import io.mpos.comlinks.serialport.io.SerialPortIo;
import io.mpos.comlinks.serialport.context.Context;
import io.mpos.comlinks.serialport.doctor.config.Settings;
import io.mpos.comlinks.serialport.doctor.frames.FrameSource;
import io.mpos.comlinks.serialport.state.State;
import io.mpos.shared.helper.Log;

public class DefaultContext implements Context {
    private static String TAG = "DefaultDoctorContext";
    private SerialPortListener callback;
    private FrameSource messageProvider;
    private Settings settings;

    private State state;
    private SerialPortIo port;

    public DefaultContext(SerialPortIo port, SerialPortListener callback, FrameSource messageProvider, Settings settings) {
        this.port = port;
        this.callback = callback;
        this.messageProvider = messageProvider;
        this.settings = settings;
    }

    public State getState() {
        return state;
    }

    /**
     * Synchronized so that two state switches cannot interleave their stop and start. States call
     * this from their own callbacks, so stop() here may run after that state has already released
     * its resources. The argument must be non-null, because start is called on it.
     */
    @Override
    public synchronized void setState(final State state) {
        Log.i(TAG, "request to stop previous state " + this.state);
        if(this.state != null) {
            this.state.stop();
        }
        this.state = state;
        Log.i(TAG, "request to start new state " + this.state);
        this.state.start(this, this.port);
    }

    @Override
    public SerialPortListener getCallback() {
        return this.callback;
    }

    public Settings getSettings() {
        return this.settings;
    }

    public FrameSource getMessageProvider() {
        return this.messageProvider;
    }

}
