/*
 * Turns a device-bound request builder into the resource path its message targets.
 */
package io.sydatra.payserver.bridge.model.message.builder;

import io.netty.util.internal.StringUtil;
import io.sydatra.payserver.bridge.model.message.builder.request.DeviceRequestBuilderInteraction;

public final class ResourcePathUtil {
    private ResourcePathUtil() {}

    public static String buildResourcePath(DeviceRequestBuilderInteraction requestBuilder) {
        // A null or empty device gives an empty path; device "abc" gives "devices/abc".
        if(StringUtil.isNullOrEmpty(requestBuilder.getDevice())) {
            return "";
        }
        return "devices/" + requestBuilder.getDevice();
    }
}
