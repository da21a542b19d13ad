/*
 * Transport contract used by HttpService: form and multipart calls report the response as a
 * String, and JSON calls deliver an object parsed into returnType. OkHttpServiceWrapper implements
 * it, and HttpService can swap it through setServiceWrapper.
 */
package io.mpos.network.http;

import java.io.File;
import java.util.Map;

public interface ServiceWrapper {

    void send(HttpMethod method, String url, HttpServiceListener<String> listener, Map<String, String> headerFields, Map<String, String> formData);
    
    void sendMultipart(String url, HttpServiceListener<String> listener, Map<String, String> headerFields, File file);

    <T,Q> void sendJson(HttpMethod method, String url, Class<T> returnType, HttpServiceListener<T> listener, Map<String, String> headerFields, Q objectToSerialize);

    <T,Q> void sendJsonWithReducedTimeout(HttpMethod method, String url, Class<T> returnType, HttpServiceListener<T> listener, Map<String, String> headerFields, Q objectToSerialize);

    /**
     * OkHttpServiceWrapper sends each constant's name as the HTTP method.
     */
    public enum HttpMethod { GET, POST, PUT, DELETE, PATCH }
}
