/*
 * Wraps one configuration token string so that the active token and each deprecated token share
 * one JSON shape, an object with a token key; a null token is omitted when written.
 */
package io.mpos.shared.processors.sydatra.services.offline.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * One offline configuration token.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BackendConfigurationTokenDTO {
    private String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public String toString() {
        return "BackendConfigurationTokenDTO{" +
                "token=" + token +
                '}';
    }
}
