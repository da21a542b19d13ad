/*
 * Path helpers for routing: one trims slashes from both ends of a path, the other fills in ":name"
 * placeholders with values from a map.
 */
package io.sydatra.payserver.server.router;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PathUtil {
    private PathUtil() {
    }

    /**
     * Null gives "", and every leading and trailing slash is stripped, so "//devices/1/" becomes
     * "devices/1".
     */
    public static String sanitizePath(String path) {
        if (path == null) {
            return "";
        }

        return path.replaceAll("^/+", "").replaceAll("/+$", "");
    }

    /**
     * Placeholders match only as whole segments, so with {deviceId=42} "devices/:deviceId/pay"
     * becomes "devices/42/pay" but ":deviceIdX" is left alone; quoting makes keys and values
     * literal.
     */
    public static String replaceWithParams(String path, Map<String, String> params) {

        for (Map.Entry<String, String> param : params.entrySet()) {
            String k = Pattern.quote(param.getKey());
            // /path/:param1/more
            path = path.replaceAll("/:" + k + "/", Matcher.quoteReplacement("/" + param.getValue() + "/"));
            // :param1/more
            path = path.replaceAll("^:" + k + "/", Matcher.quoteReplacement(param.getValue() + "/"));
            // /path/:param1
            path = path.replaceAll("/:" + k + "$", Matcher.quoteReplacement("/" + param.getValue()));
            // :param1
            path = path.replaceAll("^:" + k + "$", Matcher.quoteReplacement(param.getValue()));
        }

        return path;
    }
}
