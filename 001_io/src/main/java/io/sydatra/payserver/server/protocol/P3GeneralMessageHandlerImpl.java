/*
 * Handles each P3 message in three steps: validate it, let the router pick a processor and fill
 * the resource parameters, then give the processor the responder, session, message and parameters.
 * A MessageProcessingException or a runtime exception from any step is logged, converted by the
 * ExceptionConverter and sent back through the same responder, so the caller never sees these.
 * Failures on the connection itself take the separate handleException path. Both paths reply on
 * the responder they are given.
 */
package io.sydatra.payserver.server.protocol;

import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.server.exception.MessageProcessingException;
import io.sydatra.payserver.server.exception.converter.ExceptionConverter;
import io.sydatra.payserver.server.processor.MessageProcessor;
import io.sydatra.payserver.server.processor.router.MessageProcessorRouter;
import io.sydatra.payserver.server.processor.validation.MessageValidator;
import io.sydatra.payserver.server.session.SessionData;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates a message, routes it to its processor and answers any failure with an error message.
 */
public class P3GeneralMessageHandlerImpl implements P3GeneralMessageHandler {

    private static final Logger logger = LoggerFactory.getLogger(P3GeneralMessageHandlerImpl.class);

    private MessageValidator messageValidator;
    private MessageProcessorRouter messageProcessorRouter;
    private ExceptionConverter exceptionConverter;

    @Inject
    public P3GeneralMessageHandlerImpl(MessageValidator messageValidator, MessageProcessorRouter messageProcessorRouter, ExceptionConverter exceptionConverter) {
        this.messageValidator = messageValidator;
        this.messageProcessorRouter = messageProcessorRouter;
        this.exceptionConverter = exceptionConverter;
    }

    /**
     * A failure while processing is answered as an error response to this message.
     */
    @Override
    public void handleMessage(Responder responder, SessionData sessionData, MasterMessage message) {
        try {
            messageValidator.validate(message);
            // The map is new for each message. route may fill it, and processMessage then receives
            // it, so parameters never carry over from one message to the next.
            Map<String, String> resourceParams = new HashMap<>();
            MessageProcessor messageProcessor = messageProcessorRouter.route(message, resourceParams);
            messageProcessor.processMessage(responder, sessionData, message, resourceParams);
        } catch (MessageProcessingException e) {
            logger.info("Message could not be processed", e);
            responder.sendMessage(exceptionConverter.convert(e));
        } catch (RuntimeException e) {
            logger.info("Message could not be processed", e);
            // A runtime exception is wrapped with the message, its text and its toString, so the
            // converter gets the same kind of input as for an expected failure.
            responder.sendMessage(exceptionConverter.convert(new MessageProcessingException(message, e.getMessage(), e.toString())));
        }
    }

    @Override
    public void handleException(Responder responder, Throwable cause) {
        logger.info("Exception on the connection", cause);
        responder.sendMessage(exceptionConverter.convert(cause));
    }
}
