package io.sydatra.payserver.server.exception;

import io.sydatra.payserver.bridge.model.message.MasterMessage;

/**
 * A request that could not be processed. It keeps the request, so that the error response can
 * answer it, and an optional hint for the developer.
 */
public class MessageProcessingException extends RuntimeException {
    private final MasterMessage masterMessage;
    private final String developerInfo;

    public MessageProcessingException(MasterMessage masterMessage, String message) {
        this(masterMessage, message, null);
    }

    public MessageProcessingException(MasterMessage masterMessage, String message, String developerInfo) {
        super(message);
        this.masterMessage = masterMessage;
        this.developerInfo = developerInfo;
    }

    protected MessageProcessingException(MasterMessage masterMessage, Throwable cause) {
        super(cause.getMessage(), cause);
        this.masterMessage = masterMessage;
        this.developerInfo = cause.toString();
    }

    public MasterMessage getMasterMessage() {
        return masterMessage;
    }

    public String getDeveloperInfo() {
        return developerInfo;
    }
}
