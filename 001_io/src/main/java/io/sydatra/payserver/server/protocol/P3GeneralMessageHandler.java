package io.sydatra.payserver.server.protocol;

import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.server.session.SessionData;

/**
 * Transport-independent handling of P3 messages and of failures on a connection.
 */
public interface P3GeneralMessageHandler {
    void handleMessage(Responder responder, SessionData sessionData, MasterMessage message);

    void handleException(Responder responder, Throwable cause);
}
