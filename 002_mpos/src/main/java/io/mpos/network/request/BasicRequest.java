/*
 * Request for the endpoint that getCtpeUrl returns for the mode, sending only a User-Agent header.
 * Its URL is the base URL with path appended directly, so any slash must come from one of the two,
 * and an unset path is appended as the text null.
 */
package io.mpos.network.request;

import io.mpos.operations.ProviderUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.HashMap;
import java.util.Map;

public abstract class BasicRequest extends AbstractRequest {
    protected String path;

    public BasicRequest(DeviceInformation deviceInformation, ProviderUrls endpointProvider, ProviderMode mode, ResponseCallback callback) {
		super(deviceInformation, endpointProvider, mode, callback);

		setBaseUrl(endpointProvider.getCtpeUrl(mode));
	}

	@Override
	protected Map<String, String> getHeaders() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("User-Agent", getUserAgent());
		return headers;
	}

	@Override
	public String getUrl() {
		return getBaseUrl() + path;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
