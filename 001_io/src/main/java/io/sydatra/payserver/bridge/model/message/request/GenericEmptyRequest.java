package io.sydatra.payserver.bridge.model.message.request;

/**
 * Payload of requests that carry nothing but their type and tags.
 */
public class GenericEmptyRequest {
    @Override
    public String toString() {
        return "GenericEmptyRequest{}";
    }
}
