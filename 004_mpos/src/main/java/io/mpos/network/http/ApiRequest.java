package io.mpos.network.http;

import io.mpos.core.network.EndpointProvider;
import io.mpos.errors.MposError;
import io.mpos.platform.DeviceInformation;
import io.mpos.provider.ProviderMode;

import java.util.Map;

/**
 * Base for backend calls. Subclasses supply the headers and execute(). Every HTTP verb goes
 * through one shared transport and reports back through the callback, with this request as the
 * source.
 */
public abstract class ApiRequest {

    protected RequestCallback callback;
    static String deviceIdentifier;
    DeviceInformation deviceInformation;
    EndpointProvider endpointProvider;
    String baseUrl;
    String providerMode;

    /**
     * Shared by all requests. It is created by the first constructor call, so only the first
     * DeviceInformation's TLS 1.2 flag takes effect.
     */
    static HttpTransport transport = null;

    /**
     * Creates a new request which can be executed.
     *
     * @param deviceInformation used to populate common headers for each request
     * @param endpointProvider  determines the target backend
     * @param providerMode      provider mode, sent in the user agent
     * @param callback          executed after request
     */
    public ApiRequest(DeviceInformation deviceInformation, EndpointProvider endpointProvider, ProviderMode providerMode, RequestCallback callback) {
        this.callback = callback;
        this.deviceInformation = deviceInformation;
        this.endpointProvider = endpointProvider;
        // Later requests reuse the transport created here and ignore their own TLS 1.2 flag.
        if (transport == null) {
            transport = new OkHttpTransport(deviceInformation.supportsTls12());
        }
        this.providerMode = providerMode.name();
        // Static, so every construction overwrites it, and buildUserAgent of any request reads the
        // latest value.
        ApiRequest.deviceIdentifier = deviceInformation.getDeviceIdentifier();
    }

    /**
     * sends an HTTP POST with a form-encoded body.
     *
     * @param url    where to send the request
     * @param params list of key-values to encode in the form body
     */
    protected void postForm(String url, Map<String, String> params) {
        // The transport reports a null source; the forwarder puts this request in its place.
        ResponseForwarder<String> forwarder = new ResponseForwarder<>();
        transport.sendText(HttpTransport.HttpMethod.POST, url, forwarder, getHeaders(), params);
    }

    protected <T> void get(final String url, final Class<T> dtoClass) {
        ResponseForwarder<T> forwarder = new ResponseForwarder<T>();
        transport.sendJson(HttpTransport.HttpMethod.GET, url, dtoClass, forwarder, getHeaders(), null);
    }

    protected <T, Q> void post(final String url, final Q requestData,
                               final Class<T> returnType) {
        ResponseForwarder<T> forwarder = new ResponseForwarder<T>();
        transport.sendJson(HttpTransport.HttpMethod.POST, url, returnType, forwarder, getHeaders(), requestData);
    }

    protected <T, Q> void put(final String url, final Q requestData,
                              final Class<T> dtoClass) {

        ResponseForwarder<T> forwarder = new ResponseForwarder<T>();
        transport.sendJson(HttpTransport.HttpMethod.PUT, url, dtoClass, forwarder, getHeaders(), requestData);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Returns only the base URL. Subclasses override it to append their version and path.
     */
    public String getUrl() {
        return baseUrl;
    }

    public abstract void execute();

    protected abstract Map<String, String> getHeaders();

    /**
     * Forwards callbacks from the http transport layer to this request's callback,
     * with this request as the source.
     *
     * @param <T> type of response
     */
    class ResponseForwarder<T> implements RequestCallback<T> {
        @Override
        public void onSuccess(ApiRequest request, T result) {
            // The request argument is ignored, since the shown transport always passes null.
            callback.onSuccess(ApiRequest.this, result);
        }

        @Override
        public void onError(ApiRequest request, MposError error) {
            callback.onError(ApiRequest.this, error);
        }
    }

    /**
     * Format: agent/<sdk version> (client: <device id>, mode: <provider mode>, os: <os>, version:
     * <device version>).
     */
    protected String buildUserAgent() {
        String separator = " ";
        return "exampleco.mpos.android"
                + "/" + deviceInformation.getSdkInformation().getVersion() + separator
                + "(client: " + deviceIdentifier + ", "
                + "mode: " + providerMode + ", "
                + "os: " + deviceInformation.getOperatingSystem().toString() + ", "
                + "version: " + deviceInformation.getVersion() + ")";
    }
}
