/*
 * Receives TcpIo's state changes, received bytes and errors; TcpConnectionHandler implements it.
 */
package io.mpos.comlinks.tcp.transport;

import io.mpos.comlinks.tcp.transport.state.ConnectionState;
import io.mpos.errors.MposError;

public interface TcpIoListener {

    void onStateChanged(ConnectionState state);

    void onIncomingData(byte[] bytes);

    void onError(MposError error);
}
