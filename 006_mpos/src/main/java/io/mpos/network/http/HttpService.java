/*
 * Base for services that send HTTP requests through a ServiceWrapper and report back to an
 * HttpServiceListener. The constructor creates an OkHttpServiceWrapper matched to the device's TLS
 * 1.2 support and records provider mode, device id and base URL. Each request helper takes fresh
 * headers from the subclass's getHeaderFields and passes a new ListenerRelay, which forwards the
 * wrapper's callbacks to httpServiceListener with this service as the source. The relay reads
 * httpServiceListener only when a callback fires, so a subclass must assign it before a response
 * can arrive.
 */
package io.mpos.network.http;

import io.mpos.core.EnvironmentUrls;
import io.mpos.errors.MposError;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.io.File;
import java.util.Map;

public abstract class HttpService {

	
	private ServiceWrapper serviceWrapper;

	private String baseURL;

	private String providerMode;

	private String deviceId;

	protected DeviceInformation deviceInformation;

	protected HttpServiceListener httpServiceListener;
	
	
	public HttpService(DeviceInformation deviceInformation,
			EnvironmentUrls environmentUrls, ProviderMode providerMode) {

		this.deviceInformation = deviceInformation;
		this.serviceWrapper = new OkHttpServiceWrapper(this.deviceInformation.supportsTls12());

		this.providerMode = providerMode.name();
		this.deviceId = deviceInformation.getDeviceIdentifier();
		this.baseURL = environmentUrls.getBaseUrl(providerMode);
	}




	/**
	 * The path argument is handed on as the complete request URL, so callers pass an absolute URL.
	 */
	protected void get(String path) {
		serviceWrapper.send(ServiceWrapper.HttpMethod.GET, path,
				new ListenerRelay(), getHeaderFields(), null);
	}

	protected void post(String path, Map<String, String> fields) {
		serviceWrapper.send(ServiceWrapper.HttpMethod.POST, path,
				new ListenerRelay(), getHeaderFields(), fields);
	}

	protected void postMultipart(String path, File file) {
		serviceWrapper.sendMultipart(path, new ListenerRelay(), getHeaderFields(), file);
	}

	protected <T> void getJson(String path, Class<T> returnType) {
		serviceWrapper.sendJson(ServiceWrapper.HttpMethod.GET, path, returnType, new ListenerRelay(), getHeaderFields(), null);
	}

	/**
	 * With the default OkHttpServiceWrapper this goes to the client whose read and write timeouts
	 * are 10 s instead of 30 s.
	 */
	protected <T> void getJsonWithReducedTimeout(String path, Class<T> returnType) {
		serviceWrapper.sendJsonWithReducedTimeout(ServiceWrapper.HttpMethod.GET, path, returnType, new ListenerRelay<T>(), getHeaderFields(), null);
	}

	protected <T,Q> void postJson(String path, Q body, Class<T> returnType) {
		//noinspection unchecked
		serviceWrapper.sendJson(ServiceWrapper.HttpMethod.POST, path, returnType, new ListenerRelay(), getHeaderFields(), body);
	}

	protected <T,Q> void putJson(String path, Q body, Class<T> returnType) {
		//noinspection unchecked
		serviceWrapper.sendJson(ServiceWrapper.HttpMethod.PUT, path, returnType, new ListenerRelay(), getHeaderFields(), body);
	}

	protected <T,Q> void patchJson(String path, Q body, Class<T> returnType) {
		//noinspection unchecked
		serviceWrapper.sendJson(ServiceWrapper.HttpMethod.PATCH, path, returnType, new ListenerRelay(), getHeaderFields(), body);
	}



	public String getBaseURL() {
		String bs = baseURL;
		if (bs.endsWith("/")) {
			return bs;
		} else {
			return bs + "/";
		}
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	/**
	 * Returns the raw base URL without the slash normalization of getBaseURL; EndpointService
	 * overrides it.
	 */
	public String createServiceUrl() {
		return baseURL;
	}


	/**
	 * Builds the whole header map on each call, so the value reflects the current fields; returns
	 * null when the key is absent.
	 */
	public String getHeader(String key) {
		Map<String,String> headers = getHeaderFields();
		if (headers != null && headers.containsKey(key)) {
			return headers.get(key);
		} else {
			return null;
		}
	}

	/**
	 * Affects only requests started after the call; requests already handed to the old wrapper
	 * still report through their own relays.
	 */
	public void setServiceWrapper(ServiceWrapper serviceWrapper) {
		this.serviceWrapper = serviceWrapper;
	};

	protected abstract Map<String, String> getHeaderFields();

	


	


	/**
	 * Produces paysample.mpos.android/<sdk version> (client: <device id>, mode: <provider mode>,
	 * os: <os>, version: <version>).
	 */
	protected String createUserAgentHeader() {
		StringBuilder builder = new StringBuilder();


		builder.append("paysample.mpos.android").append("/")
				.append(deviceInformation
						.getSdkInformation().getVersion())
				.append(" (").append("client: ").append(deviceId).append(", ")
				.append("mode: ").append(providerMode).append(", ")
				.append("os: ").append(
						deviceInformation.getOperatingSystem().toString())
				.append(", ").append("version: ")
				.append(deviceInformation.getVersion()).append(")");

		return builder.toString();
	}
	
	// forwards callbacks to httpServiceListener with this service as the source
	class ListenerRelay<T> implements HttpServiceListener<T> {

		@Override
		public void onHTTPServiceSuccess(HttpService httpService, T response) {
			// The wrapper passes null as the service argument, and substituting HttpService.this
			// lets the listener tell which service answered.
			httpServiceListener.onHTTPServiceSuccess(HttpService.this, response);
		}

		@Override
		public void onHTTPServiceFailure(HttpService httpService, MposError error) {
			httpServiceListener.onHTTPServiceFailure(HttpService.this, error);
		}
		
	}

}
