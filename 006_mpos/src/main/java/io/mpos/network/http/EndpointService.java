/*
 * Builds on HttpService for versioned REST endpoints by assembling the common request headers and
 * composing the full URL from base URL, API version and endpoint path. Subclasses set endPoint
 * through setEndPoint before calling createServiceUrl. They may override getApiVersion, and they
 * share one static Jackson ObjectMapper.
 */
package io.mpos.network.http;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.mpos.core.EnvironmentUrls;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.HashMap;
import java.util.Map;

public abstract class EndpointService extends HttpService {

	protected String endPoint;

	protected String accessoryIdentifier;
	
	protected String transactionIdentifier;

	protected String connectedAccessorySerialNumber;

	private static ObjectMapper objectMapper = new ObjectMapper();

	public static final String API_VERSION_V2 = "v2";
	public static final String API_VERSION_V2_1 = "v2.1";
	public static final String API_VERSION_V2_2 = "v2.2";
	public static final String API_VERSION_V3 = "v3";
	
	public EndpointService(
			DeviceInformation deviceInformation,
			EnvironmentUrls environmentUrls, ProviderMode providerMode) {
		super(deviceInformation, environmentUrls, providerMode);
	}
	
	@Override
	protected Map<String, String> getHeaderFields() {
		
		// A fresh map on each call, so subclasses such as MerchantAuthService can add entries
		// without touching other requests.
		Map<String, String> headers = new HashMap<>();

		headers.put("Accept", "application/json");
		headers.put("User-Agent", createUserAgentHeader());
		headers.put("X-Sdk-Build", String.valueOf(deviceInformation.getSdkInformation().getVersionNumber()));

		// The three identifier headers below are sent only when their value is non-null and
		// non-empty.
		if(accessoryIdentifier != null && !accessoryIdentifier.isEmpty()) {
			headers.put("X-Accessory-Id", accessoryIdentifier);
		}

		if(transactionIdentifier != null && !transactionIdentifier.isEmpty()) {
			headers.put("X-Transaction-Id", transactionIdentifier);
		}

		if(connectedAccessorySerialNumber != null && !connectedAccessorySerialNumber.isEmpty()) {
			headers.put("X-Accessory-Serial-Number", connectedAccessorySerialNumber);
		}

		return headers;
	}


	@Override
	public String createServiceUrl() {

		String apiSection = getApiVersion();


		if (!apiSection.endsWith("/")) {
			apiSection = apiSection + "/";
		}

		return getBaseURL() + apiSection + endPoint;
	}



	public void setEndPoint(String endPoint) {
		this.endPoint = endPoint;
	}

	protected String getApiVersion() {
		return API_VERSION_V2;
	}

	protected ObjectMapper getObjectMapper() {
		return objectMapper;
	}
}
