/*
 * Unchecked exception that carries only a message text, with no cause attached.
 */
package io.sydatra.payserver.server.exception;

public class ServerSetupException extends RuntimeException {
    public ServerSetupException(String message) {
        super(message);
    }
}
