/*
 * Holds only the tag of a get-devices request, and build passes the builder to a new
 * MasterMessage.
 */
package io.sydatra.payserver.bridge.model.message.builder.request;

import io.sydatra.payserver.bridge.model.message.MasterMessage;

public class GetDevicesRequestBuilder {
    private String tag;

    public GetDevicesRequestBuilder(String tag) {
        this.tag = tag;
    }

    public MasterMessage build() {
        return new MasterMessage(this);
    }

    public String getTag() {
        return tag;
    }
}
