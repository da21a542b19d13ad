/*
 * Callbacks a WebSocketConnection raises for open, close, incoming message, failure and pong.
 */
package io.mpos.logging.socket;

import io.mpos.errors.MposError;

public interface WebSocketEventHandler {
    void onOpen();

    void onClose();

    <T> void onMessage(T message);

    void onFailure(MposError error);

    void onPong();
}
