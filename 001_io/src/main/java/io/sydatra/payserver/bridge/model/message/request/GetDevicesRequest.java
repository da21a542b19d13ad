package io.sydatra.payserver.bridge.model.message.request;

/**
 * Asks for the configured devices; it carries no values.
 */
public class GetDevicesRequest {
    @Override
    public String toString() {
        return "GetDevicesRequest{}";
    }
}
