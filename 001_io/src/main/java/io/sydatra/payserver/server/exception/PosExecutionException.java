package io.sydatra.payserver.server.exception;

import io.sydatra.payserver.bridge.model.message.MasterMessage;

/**
 * The SDK failed while a request was being executed.
 */
public class PosExecutionException extends MessageProcessingException {
    public PosExecutionException(MasterMessage masterMessage, Exception cause) {
        super(masterMessage, cause);
    }
}
