/*
 * Holds the logging block of a transaction response, which carries a single access token string.
 * Under NON_NULL the token is left out of the JSON when it is unset.
 */
package io.mpos.shared.processors.sydatra.services.response.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The logging block embedded in a transaction response.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendLoggingDTO {
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    public String toString() {
        return "BackendLoggingDTO{" +
                "accessToken=" + accessToken +
                '}';
    }
}
