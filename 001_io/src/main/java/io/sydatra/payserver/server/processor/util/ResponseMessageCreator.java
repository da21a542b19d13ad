package io.sydatra.payserver.server.processor.util;

import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.MessageStatus;
import io.sydatra.payserver.bridge.model.message.MessageType;

/**
 * Creates the messages that answer a request: they carry its tag and resource and the response,
 * update or action type that belongs to its type.
 */
public final class ResponseMessageCreator {
    private ResponseMessageCreator() {
    }

    /**
     * The response starts with status OK; an error set later turns it to ERROR.
     */
    public static MasterMessage responseFor(MasterMessage originalMessage) {
        MasterMessage message = messageFor(originalMessage, originalMessage.getType().getResponseType());
        message.setStatus(MessageStatus.OK);
        return message;
    }

    public static MasterMessage updateFor(MasterMessage originalMessage) {
        return messageFor(originalMessage, originalMessage.getType().getUpdateType());
    }

    public static MasterMessage actionFor(MasterMessage originalMessage) {
        return messageFor(originalMessage, originalMessage.getType().getActionType());
    }

    private static MasterMessage messageFor(MasterMessage originalMessage, MessageType type) {
        MasterMessage message = new MasterMessage();
        message.setType(type);
        message.setTag(originalMessage.getTag());
        message.setResource(originalMessage.getResource());
        return message;
    }
}
