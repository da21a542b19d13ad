/*
 * Base for the SDK's HTTP requests: the constructor keeps device data and the callback, creates
 * the executor shared by all requests if none exists yet, and records the mode and device id for
 * the User-Agent. Subclasses supply execute and getHeaders. The send helpers start a profiler
 * measurement and hand the URL, the headers and a new ResponseForwarder to the executor. The
 * forwarder later ends the measurement and passes the result on to this request's callback.
 */
package io.mpos.network.request;

import io.mpos.operations.ProviderUrls;
import io.mpos.network.request.HttpExecutor.HttpMethod;
import io.mpos.errors.MposError;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.helper.Profiler;

import java.util.Map;

public abstract class AbstractRequest {
	protected ResponseCallback callback;
	String baseUrl;
	DeviceInformation deviceInformation;
	/**
	 * Static, so the first request constructed picks the endpoint provider for the executor, and
	 * later requests reuse that executor whatever provider they were given.
	 */
	static HttpExecutor executor = null;
	String modeName = null;
	/**
	 * Static and overwritten by every constructor, so each request's User-Agent carries the device
	 * identifier of the most recently constructed request.
	 */
	static String deviceIdentifier = null;
    Profiler profiler = io.mpos.shared.helper.Profiler.getInstance();
    ProviderUrls endpointProvider;

	public AbstractRequest(DeviceInformation deviceInformation, ProviderUrls endpointProvider, ProviderMode mode, ResponseCallback callback) {
		this.callback = callback;
		this.deviceInformation = deviceInformation;
        this.endpointProvider = endpointProvider;

		if (executor == null) {
			executor = new OkHttpRequestExecutor(endpointProvider);
		}
		modeName = mode.name();
		deviceIdentifier = deviceInformation.getDeviceIdentifier();
	}

	public abstract void execute();

	protected abstract Map<String, String> getHeaders();

	protected void postForm(String uri, Map<String, String> body) {
        profiler.beginMeasurement(Profiler.Category.HTTP, "POST '" + uri + "'");
        executor.send(HttpMethod.POST, uri, new ResponseForwarder(), getHeaders(), body);
	}

	/**
	 * The executor gets uri unchanged as its url argument, so uri must be a complete address
	 * rather than a bare path.
	 */
	protected <T> void get(String uri, Class<T> responseType) {
        profiler.beginMeasurement(Profiler.Category.HTTP, "GET '" + uri + "'");
        executor.sendJson(HttpMethod.GET, uri, responseType, new ResponseForwarder(), getHeaders(), null);
	}

	protected <T> void postJson(String uri, Object object, Class<T> responseType) {
        profiler.beginMeasurement(Profiler.Category.HTTP, "POST '" + uri + "'");
        executor.sendJson(HttpMethod.POST, uri, responseType, new ResponseForwarder(), getHeaders(), object);
	}

	protected <T> void putJson(String uri, Object object, Class<T> responseType) {
        profiler.beginMeasurement(Profiler.Category.HTTP, "PUT '" + uri + "'");
        executor.sendJson(HttpMethod.PUT, uri, responseType, new ResponseForwarder(), getHeaders(), object);
	}

	public String getUrl() {
		return baseUrl;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	protected String getUserAgent() {
		return "samplecorp.mpos.android/" + deviceInformation.getSdkInformation().getVersion() + " ("
				+ "client: " + deviceIdentifier + ", "
				+ "mode: " + modeName + ", "
				+ "os: " + deviceInformation.getOperatingSystem().toString() + ", "
				+ "version: " + deviceInformation.getVersion() + ")";
	}

	/**
	 * Passes this request to the callback instead of the request argument the executor gives, and
	 * closes the profiler measurement the send helper began.
	 */
	class ResponseForwarder<T> implements ResponseCallback<T> {
		@Override
		public void onSuccess(AbstractRequest request, T response) {
            profiler.endMeasurement(Profiler.Category.HTTP, "'" + getUrl() +"' (success)");
			callback.onSuccess(AbstractRequest.this, response);
		}

		@Override
		public void onError(AbstractRequest request, MposError error) {
			profiler.endMeasurementWithError(Profiler.Category.HTTP, error.toString());
            callback.onError(AbstractRequest.this, error);
		}
	}
}
