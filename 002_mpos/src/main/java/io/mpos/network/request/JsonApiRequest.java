/*
 * Request for the gateway endpoint of the mode, sending a JSON Accept header, the User-Agent, and
 * the accessory and transaction ids when they are set. execute runs performRequest, which sends
 * nothing unless a subclass overrides it.
 */
package io.mpos.network.request;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.HashMap;
import java.util.Map;

public abstract class JsonApiRequest extends AbstractRequest {
	/**
	 * A separate mapper from the BackendObjectMapper the executor uses for bodies, shared by all
	 * subclasses.
	 */
	private static ObjectMapper objectMapper = new ObjectMapper();

	protected String path;
	protected String accessoryId;
	protected String transactionId;

	public JsonApiRequest(DeviceInformation deviceInformation, ProviderUrls endpointProvider, ResponseCallback callback, ProviderMode mode) {
		super(deviceInformation, endpointProvider, mode, callback);

		setBaseUrl(endpointProvider.getGatewayUrl(mode));
	}

	/**
	 * Sends the request through performRequest; requests that override execute send it there.
	 */
	@Override
	public void execute() {
		performRequest();
	}

	protected void performRequest() {
	}

	@Override
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>();

		headers.put("Accept", "application/json");
		headers.put("User-Agent", getUserAgent());

		// Null and empty ids are both left out of the headers.
		if (accessoryId != null && !accessoryId.isEmpty()) {
			headers.put("X-Accessory-Id", accessoryId);
		}

		if (transactionId != null && !transactionId.isEmpty()) {
			headers.put("X-Transaction-Id", transactionId);
		}

		return headers;
	}

	@Override
	public String getUrl() {
		// Joins the base URL, the API version and the path, adding a slash only after the version:
		// base B, version v2 and path p give Bv2/p, with no slash added between base and version.
		String url = getApiVersion();
		if (!url.endsWith("/")) url += "/";
		url = getBaseUrl() + url;
		url += path;
		return url;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Subclasses may override this; a version with or without a trailing slash gives the same URL.
	 */
	protected String getApiVersion() {
		return "v2";
	}

	protected ObjectMapper getObjectMapper() {
		return objectMapper;
	}
}
