package io.sydatra.payserver.server.service.setup.parser;

/**
 * An error met while setting up the server: a readable reason and an optional code.
 */
public class PayServerError<T> {
    private String reason;
    private T code;

    public PayServerError(Exception exception) {
        this.reason = exception.getMessage();
    }

    public PayServerError(String reason, T code) {
        this.reason = reason;
        this.code = code;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public T getCode() {
        return code;
    }
}
