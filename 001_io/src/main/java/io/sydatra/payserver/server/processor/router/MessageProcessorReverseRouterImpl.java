/*
 * Turns a message type and path parameters into a resource path by asking the injected Router to
 * reverse a route, the opposite direction of the lookup that MessageProcessorRouterImpl makes
 * through the same Router type.
 */
package io.sydatra.payserver.server.processor.router;

import io.sydatra.payserver.bridge.model.message.MessageType;
import io.sydatra.payserver.server.router.Router;

import java.util.Map;

import javax.inject.Inject;

public class MessageProcessorReverseRouterImpl implements MessageProcessorReverseRouter {

    private Router<MessageType, MessageType> router;

    @Inject
    public MessageProcessorReverseRouterImpl(Router<MessageType, MessageType> router) {
        this.router = router;
    }

    /**
     * An empty path when no route of the type takes these parameters.
     */
    @Override
    public String resourcePathFor(MessageType messageType, Map<String, String> params) {
        return router.reverse(messageType, params).orElse("");
    }
}
