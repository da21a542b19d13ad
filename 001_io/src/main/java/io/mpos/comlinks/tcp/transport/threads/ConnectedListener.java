package io.mpos.comlinks.tcp.transport.threads;

import io.mpos.errors.MposError;

/**
 * Callback through which a ConnectedThread reports received bytes, read errors and the loss of its
 * connection.
 */
public interface ConnectedListener {

    void onIncomingData(byte[] out);

    void onError(MposError mposError);

    void onConnectionLost();
}
