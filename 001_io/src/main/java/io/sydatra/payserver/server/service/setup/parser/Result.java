package io.sydatra.payserver.server.service.setup.parser;

import java.util.Optional;

/**
 * Either a content or an error; an empty result carries neither and means success.
 */
public class Result<T> {
    private T content;
    private PayServerError error;

    public Result() {
    }

    public Result(T content) {
        this.content = content;
    }

    public Result(PayServerError error) {
        this.error = error;
    }

    public Optional<T> getContent() {
        return Optional.ofNullable(content);
    }

    public Optional<PayServerError> getError() {
        return Optional.ofNullable(error);
    }

    public void setError(PayServerError error) {
        this.error = error;
    }
}
