package io.sydatra.payserver.server.processor;

import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.server.exception.MessageProcessingException;
import io.sydatra.payserver.server.protocol.Responder;
import io.sydatra.payserver.server.session.SessionData;

import java.util.Map;

/**
 * Processes one type of request and answers it through the responder. resourceParams holds the
 * parameters of the message's resource path, e.g. deviceId.
 */
public interface MessageProcessor {
    void processMessage(Responder responder, SessionData sessionData, MasterMessage message, Map<String, String> resourceParams) throws MessageProcessingException;
}
