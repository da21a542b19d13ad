package io.sydatra.payserver.server.processor.router;

import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.server.exception.MessageProcessingException;
import io.sydatra.payserver.server.processor.MessageProcessor;

import java.util.Map;

/**
 * Finds the processor for a message from its type and resource path.
 */
public interface MessageProcessorRouter {
    /**
     * Puts the resource path's parameters into resourceParams; throws when no processor fits.
     */
    MessageProcessor route(MasterMessage message, Map<String, String> resourceParams) throws MessageProcessingException;
}
