/*
 * Socket contract used by LogEndpoint: connect with a URL and headers, close, and send.
 */
package io.mpos.logging.remote;

import java.util.Map;

public interface WebSocketConnection {
    void connect(final String endpoint, final Map<String, String> headers);
    void close();
    <T> void send(final T message);
}
