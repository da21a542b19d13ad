package io.sydatra.payserver.server.exception.converter;

import io.sydatra.payserver.bridge.model.message.MasterMessage;

/**
 * Turns a failure into the message that tells the client about it.
 */
public interface ExceptionConverter {
    MasterMessage convert(Throwable throwable);
}
