/*
 * Contract for one connection phase: it is started with a context and port, stopped when it is
 * replaced, and asked to send frames.
 */
package io.mpos.comlinks.serialport.state;

import io.mpos.comlinks.serialport.io.SerialPortIo;
import io.mpos.comlinks.serialport.context.Context;

public interface State {
    void start(final Context context, final SerialPortIo port);

    void stop();

    void send(byte[] data, boolean withTimeout);

}
