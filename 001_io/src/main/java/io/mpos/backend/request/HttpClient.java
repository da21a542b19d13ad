/*
 * Transport abstraction used by ApiRequest. sendRequest sends form fields and delivers the raw
 * response text, while sendJsonRequest serializes an object body and deserializes the reply into
 * the given type; both report through ResponseCallback.
 */
package io.mpos.backend.request;

import java.util.Map;

public interface HttpClient {
    enum HttpMethod {
        GET, POST, PUT, DELETE, PATCH
    }
    void sendRequest(HttpMethod method,
                                         final String url,
                                         final ResponseCallback<String> callback,
                                         Map<String, String> requestHeaders,
                                         Map<String, String> body);
    <T> void sendJsonRequest(final HttpMethod method,
                             final String url,
                             final Class<T> responsetype,
                             ResponseCallback<T> callback,
                             final Map<String, String> requestHeaders,
                             final Object body);
}
