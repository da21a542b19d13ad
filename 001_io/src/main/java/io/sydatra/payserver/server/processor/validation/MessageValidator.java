package io.sydatra.payserver.server.processor.validation;

import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.server.exception.MessageProcessingException;

/**
 * Checks an incoming message before it is processed.
 */
public interface MessageValidator {
    void validate(MasterMessage message) throws MessageProcessingException;
}
