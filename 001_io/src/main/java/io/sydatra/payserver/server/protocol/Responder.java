package io.sydatra.payserver.server.protocol;

import io.sydatra.payserver.bridge.model.message.MasterMessage;

/**
 * Sends messages back to the client of one connection.
 */
public interface Responder {
    void sendMessage(MasterMessage masterMessage);
}
