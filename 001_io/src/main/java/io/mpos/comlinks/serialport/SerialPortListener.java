/*
 * Callbacks through which doctors report port opening, connection changes, received bytes and
 * errors.
 */
package io.mpos.comlinks.serialport;

import io.mpos.errors.MposError;

public interface SerialPortListener {

    void onPortOpened(String ttyPath);

    void onConnected();

    void onConnectedUnavailable();

    void onDisconnected();

    void onDataReceived(byte[] data);

    void onError(MposError error);
}
