/*
 * Callback that TcpIo implements to receive a ConnectThread's result: the connected socket or an
 * error.
 */
package io.mpos.comlinks.tcp.transport.threads;

import io.mpos.errors.MposError;

import java.net.Socket;

public interface ConnectListener {

    void onSocketConnected(Socket socket);

    void onConnectError(MposError mposError);
}
