/*
 * Callback for bytes read from a serial port and errors raised while reading.
 */
package io.mpos.comlinks.serialport.io;

import io.mpos.errors.MposError;

public interface SerialPortListener {

    void onData(byte[] data);

    void onError(MposError error);
}
