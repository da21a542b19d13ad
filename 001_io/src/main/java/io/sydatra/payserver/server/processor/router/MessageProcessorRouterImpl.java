/*
 * Resolves the processor for an incoming message in two steps: the injected Router matches the
 * message type and resource path to a processor type, filling resourceParams on the way, and that
 * type then keys the injected map of processors.
 */
package io.sydatra.payserver.server.processor.router;

import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.MessageType;
import io.sydatra.payserver.server.exception.MessageProcessingException;
import io.sydatra.payserver.server.processor.MessageProcessor;
import io.sydatra.payserver.server.router.Router;

import java.util.Map;

import javax.inject.Inject;

public class MessageProcessorRouterImpl implements MessageProcessorRouter {

    private Router<MessageType, MessageType> router;
    private Map<MessageType, MessageProcessor> messageProcessors;

    @Inject
    public MessageProcessorRouterImpl(Router<MessageType, MessageType> router, Map<MessageType, MessageProcessor> messageProcessors) {
        this.router = router;
        this.messageProcessors = messageProcessors;
    }

    @Override
    public MessageProcessor route(MasterMessage message, Map<String, String> resourceParams) throws MessageProcessingException {
        // A failed match throws with both values in the text, e.g. "No route for type
        // GET_DEVICES_REQUEST and resource ''" for an empty resource.
        MessageType processorType = router.route(message.getType(), message.getResource(), resourceParams)
                .orElseThrow(() -> new MessageProcessingException(message,
                        "No route for type " + message.getType() + " and resource '" + message.getResource() + "'"));
        // Map.get gives null when the map holds no processor for the routed type; no exception is
        // raised here in that case.
        return messageProcessors.get(processorType);
    }
}
