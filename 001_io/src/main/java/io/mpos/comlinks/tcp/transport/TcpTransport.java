/*
 * Operations TcpConnectionHandler uses on a transport: connecting, disconnecting, writing,
 * attaching a listener and reading the address.
 */
package io.mpos.comlinks.tcp.transport;

public interface TcpTransport {

    void connect();

    void disconnect();

    void write(final byte[] bytes);

    void setListener(TcpIoListener listener);

    void resetListener();

    String getAddress();
}
