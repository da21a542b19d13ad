/*
 * Lets a connection state read the shared settings, frame source and listener, and replace the
 * current state; each state receives this context when started.
 */
package io.mpos.comlinks.serialport.context;

import io.mpos.comlinks.serialport.SerialPortListener;
import io.mpos.comlinks.serialport.doctor.config.Settings;
import io.mpos.comlinks.serialport.doctor.frames.FrameSource;
import io.mpos.comlinks.serialport.state.State;

public interface Context {
    Settings getSettings();

    FrameSource getMessageProvider();

    State getState();

    void setState(final State state);

    SerialPortListener getCallback();
}
