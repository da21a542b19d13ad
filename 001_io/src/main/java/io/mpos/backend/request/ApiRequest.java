/*
 * Base for backend requests. A subclass supplies headers and an execute method that calls one of
 * the protected send helpers, which start an HTTP profiling measurement and hand the call to a
 * single HttpClient shared by all requests. Replies pass through ProfiledCallback, which closes
 * the measurement and forwards to the request's own ResponseCallback with this request as the
 * origin. The constructor also records the provider mode and the device identifier used to build a
 * user agent string.
 */
package io.mpos.backend.request;

import io.mpos.errors.MposError;
import io.mpos.internal.processing.ProviderEndpoints;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.helper.Profiler;

import java.util.Map;

public abstract class ApiRequest {
    /**
     * Shared by every request and created from the configuration of the first request constructed,
     * so endpoint configs passed to later requests do not change the client.
     */
    private static HttpClient httpClient = null;
    /**
     * Static, so each construction overwrites it with the latest device's identifier, and
     * buildUserAgent reads whatever was set last.
     */
    private static String deviceIdentifier = null;
    protected ResponseCallback callback;
    String label;
    Profiler profiler;
    private String mode;
    private DeviceInformation deviceInfo;
    private ProviderEndpoints config;

    public abstract void execute();

    protected abstract Map<String, String> getHeaders();

    public ApiRequest(DeviceInformation deviceInfo,
                        ProviderEndpoints config,
                        ProviderMode mode,
                        ResponseCallback callback) {
        profiler = Profiler.getInstance();
        this.callback = callback;
        this.deviceInfo = deviceInfo;
        this.config = config;
        if (httpClient == null) {
            httpClient = new OkHttpWrapper(this.config);
        }
        // Stored as the enum constant's name for use in the user agent.
        this.mode = mode.name();
        deviceIdentifier = deviceInfo.getDeviceIdentifier();
    }

    /**
     * The lower layers report replies with a null origin; this wrapper substitutes the owning
     * request and ends the measurement begun by the send helper before forwarding.
     */
    final class ProfiledCallback<T> implements ResponseCallback<T> {
        @Override
        public final void onSuccess(ApiRequest origin, T result) {
            profiler.endMeasurement(Profiler.Category.HTTP, "'" + getRequestName() + "' (success)");
            callback.onSuccess(ApiRequest.this, result);
        }

        @Override
        public final void onFailure(ApiRequest origin, MposError error) {
            profiler.endMeasurementWithError(Profiler.Category.HTTP, error.toString());
            callback.onFailure(ApiRequest.this, error);
        }
    }

    protected final void postForm(String url, Map<String, String> form) {
        profiler.beginMeasurement(Profiler.Category.HTTP, "POST '" + url + "'");
        // Each send helper begins its measurement before sending, so the end call in
        // ProfiledCallback has a matching begin, even when the client fails synchronously.
        httpClient.sendRequest(HttpClient.HttpMethod.POST, url, new ProfiledCallback(), getHeaders(), form);
    }

    protected final <T> void getJson(String url, Class<T> responseType) {
        profiler.beginMeasurement(Profiler.Category.HTTP, "GET '" + url + "'");
        httpClient.sendJsonRequest(HttpClient.HttpMethod.GET, url, responseType, new ProfiledCallback(), getHeaders(), null);
    }

    protected final <T> void postJson(String url, Object jsonEntity, Class<T> responseType) {
        profiler.beginMeasurement(Profiler.Category.HTTP, "POST '" + url + "'");
        httpClient.sendJsonRequest(HttpClient.HttpMethod.POST, url, responseType, new ProfiledCallback(), getHeaders(), jsonEntity);
    }

    protected final <T> void putJson(String url, Object jsonEntity, Class<T> responseType) {
        profiler.beginMeasurement(Profiler.Category.HTTP, "PUT '" + url + "'");
        httpClient.sendJsonRequest(HttpClient.HttpMethod.PUT, url, responseType, new ProfiledCallback(), getHeaders(), jsonEntity);
    }

    public final String getLabel() {
        return this.label;
    }

    /**
     * Shape: "sydatra.mpos.android/<sdk version> (client: <device id>, mode: <mode name>, os:
     * <os>, version: <version>)".
     */
    protected final String buildUserAgent() {
        return "sydatra.mpos.android/" + deviceInfo.getSdkInformation().getVersion() + " (client: " + deviceIdentifier
                + ", mode: " + mode
                + ", os: " + deviceInfo.getOperatingSystem().toString()
                + ", version: " + deviceInfo.getVersion() + ")";
    }

    public String getRequestName() {
        return label;
    }
}
