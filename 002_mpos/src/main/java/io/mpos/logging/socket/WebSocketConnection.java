/*
 * Minimal socket contract: connect with an address and headers, send, and close.
 */
package io.mpos.logging.socket;

import java.util.Map;

public interface WebSocketConnection {
    void connect(String url, Map<String, String> headers);

    void close();

    <T> void send(T message);
}
