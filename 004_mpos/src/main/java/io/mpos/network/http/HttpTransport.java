/*
 * Transport contract that requests call: sendText takes a string map body and yields a String, and
 * sendJson takes any body and yields returnType, both through a callback.
 */
package io.mpos.network.http;

import java.util.Map;

public interface HttpTransport {

    enum HttpMethod {
        GET, POST, PUT,DELETE,PATCH
    }

    void sendText(HttpMethod method, String url, RequestCallback<String> requestCallback, Map<String, String> headers, Map<String, String> body);

    <T, Q> void sendJson(HttpMethod method, String url, Class<T> returnType, RequestCallback<T> requestCallback, Map<String, String> headers,  Q body);
}
