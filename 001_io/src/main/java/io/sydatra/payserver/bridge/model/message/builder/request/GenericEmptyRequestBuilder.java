/*
 * Holds the type, tags and optional device of an empty-payload request, and build passes the
 * builder itself to a new MasterMessage.
 */
package io.sydatra.payserver.bridge.model.message.builder.request;

import io.sydatra.payserver.bridge.model.message.MasterMessage;
import io.sydatra.payserver.bridge.model.message.MessageType;

/**
 * Builds a request of the given type with an empty payload, optionally addressed to a device.
 */
public class GenericEmptyRequestBuilder implements DeviceRequestBuilderInteraction {
    private MessageType type;
    private String device;
    private String tag;
    /**
     * Set only by the reference-tag constructor and left null by the device constructor.
     */
    private String referenceTag;

    /**
     * Device variant: referenceTag stays null. The argument order is type first, unlike the other
     * constructor.
     */
    public GenericEmptyRequestBuilder(MessageType type, String device, String tag) {
        this.type = type;
        this.device = device;
        this.tag = tag;
    }

    /**
     * Reference variant: device stays null, so getDevice returns null for requests built this way.
     */
    public GenericEmptyRequestBuilder(String tag, String referenceTag, MessageType type) {
        this.tag = tag;
        this.referenceTag = referenceTag;
        this.type = type;
    }

    public MasterMessage build() {
        return new MasterMessage(this);
    }

    public MessageType getType() {
        return type;
    }

    @Override
    public String getDevice() {
        return device;
    }

    public String getTag() {
        return tag;
    }

    public String getReferenceTag() {
        return referenceTag;
    }
}
