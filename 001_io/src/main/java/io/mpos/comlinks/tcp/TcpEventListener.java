/*
 * Callbacks from TcpConnectionHandler to the module: state changes tagged with the remote address,
 * received bytes and errors.
 */
package io.mpos.comlinks.tcp;

import io.mpos.errors.MposError;

public interface TcpEventListener {

    void onConnected(String address);

    void onConnectedUnavailable(String address);

    void onDisconnected(String address);

    void onData(byte[] bytes);

    void onError(MposError error);

}
