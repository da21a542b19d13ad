package io.sydatra.payserver.bridge.model.message.response;

/**
 * Payload of responses that carry nothing but their status.
 */
public class GenericEmptyResponse {
    @Override
    public String toString() {
        return "GenericEmptyResponse{}";
    }
}
