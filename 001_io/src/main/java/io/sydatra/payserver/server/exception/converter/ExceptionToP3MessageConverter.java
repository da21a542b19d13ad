/*
 * Maps any Throwable to the error message sent to the client. A MessageProcessingException is
 * answered as a response to its own request, with the error type POS_EXECUTION_ERROR for a
 * PosExecutionException and MESSAGE_PROCESSING_ERROR for any other subclass. Every other failure
 * gets UNKNOWN_ERROR, with the throwable's toString as developer info.
 */
package io.sydatra.payserver.server.exception.converter;

import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.MessageStatus;
import io.sydatra.payserver.bridge.model.message.MessageType;
import io.sydatra.payserver.bridge.model.message.response.MessageError;
import io.sydatra.payserver.server.exception.MessageProcessingException;
import io.sydatra.payserver.server.exception.PosExecutionException;
import io.sydatra.payserver.server.processor.util.ResponseMessageCreator;

/**
 * A failure of a request with a type becomes an ERROR response to it; any other failure becomes
 * an UNKNOWN_RESPONSE with an empty tag.
 */
public class ExceptionToP3MessageConverter implements ExceptionConverter {

    private static final String POS_EXECUTION_ERROR = "POS_EXECUTION_ERROR";
    private static final String MESSAGE_PROCESSING_ERROR = "MESSAGE_PROCESSING_ERROR";
    private static final String UNKNOWN_ERROR = "UNKNOWN_ERROR";

    @Override
    public MasterMessage convert(Throwable throwable) {
        MasterMessage message;
        MessageError error;
        // Both the master message and its type must be non-null, since the response is built from
        // that request; a null in either sends even a MessageProcessingException to the fallback
        // branch.
        if (throwable instanceof MessageProcessingException && ((MessageProcessingException) throwable).getMasterMessage() != null
                && ((MessageProcessingException) throwable).getMasterMessage().getType() != null) {
            MessageProcessingException exception = (MessageProcessingException) throwable;
            message = ResponseMessageCreator.responseFor(exception.getMasterMessage());
            String type = exception instanceof PosExecutionException ? POS_EXECUTION_ERROR : MESSAGE_PROCESSING_ERROR;
            error = new MessageError(type, exception.getMessage(), exception.getDeveloperInfo());
        } else {
            message = new MasterMessage();
            message.setType(MessageType.UNKNOWN_RESPONSE);
            message.setTag("");
            error = new MessageError(UNKNOWN_ERROR, throwable.getMessage(), throwable.toString());
        }
        // Set after both branches, so ERROR replaces whatever status responseFor started the
        // response with.
        message.setStatus(MessageStatus.ERROR);
        message.setError(error);
        return message;
    }
}
