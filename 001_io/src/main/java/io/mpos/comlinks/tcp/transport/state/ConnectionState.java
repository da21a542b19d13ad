package io.mpos.comlinks.tcp.transport.state;

/**
 * States of the TCP transport, as TcpIo reports them to its listener.
 */
public enum ConnectionState {
    IDLE,
    CONNECTING,
    CONNECTED,
    CONNECTED_UNAVAILABLE,
    DISCONNECTING,
    DISCONNECTED
}
