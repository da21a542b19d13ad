package io.sydatra.payserver.bridge.model.message.builder.request;

/**
 * A request builder that may address a device; the device gives the message's resource path.
 */
public interface DeviceRequestBuilderInteraction {
    String getDevice();
}
