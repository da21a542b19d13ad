/*
 * Sends HTTP calls asynchronously: send posts a string map and returns the raw body text, while
 * sendJson serializes an object and returns the body mapped to responseType.
 */
package io.mpos.network.request;

import java.util.Map;

public interface HttpExecutor {
	public enum HttpMethod { GET, POST, PUT, DELETE, PATCH };

	void send(HttpMethod method, String url, ResponseCallback<String> callback, Map<String, String> headers, Map<String, String> params);
	<T> void sendJson(HttpMethod method, String url, Class<T> responseType, ResponseCallback<T> callback, Map<String, String> headers, Object object);
}
