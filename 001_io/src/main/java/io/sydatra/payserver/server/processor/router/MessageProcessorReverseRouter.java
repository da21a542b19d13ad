package io.sydatra.payserver.server.processor.router;

import io.sydatra.payserver.bridge.model.message.MessageType;

import java.util.Map;

/**
 * Gives the resource path under which a message type reaches its processor.
 */
public interface MessageProcessorReverseRouter {
    String resourcePathFor(MessageType messageType, Map<String, String> params);
}
