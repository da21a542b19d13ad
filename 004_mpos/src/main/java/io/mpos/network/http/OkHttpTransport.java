/*
 * Carries out API requests over one shared OkHttp client and turns every outcome into a callback.
 * The constructor configures the static client once, with a 1 MiB cache, the logging interceptor,
 * timeouts and a TLS socket factory. If that TLS setup throws, it records the failure, and later
 * build calls on that instance report a pinning error instead of sending. sendText and sendJson
 * each build a request, enqueue it and, when OkHttp calls back, run the success or error callback
 * on a Bolts background task; ContinuationHandler reports any exception thrown there as a further
 * error.
 */
package io.mpos.network.http;

import bolts.Continuation;
import bolts.Task;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.TlsVersion;

import io.mpos.utils.LocalizationUtils;
import io.mpos.network.TlsSocketFactoryProvider;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.sydatra.services.response.BackendObjectMapper;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendErrorDTO;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

public class OkHttpTransport implements HttpTransport {

    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    /**
     * Field names whose values are masked before a JSON request body is written to the debug log.
     */
    private static final String[] sensitiveFields = {"securityCode"};

    /**
     * Shared by every transport instance. Only a construction that finds it null configures it,
     * and it is set back to null when TLS setup fails, so the next construction tries again.
     */
    private static OkHttpClient client = null;

    /**
     * Set per instance when TLS setup fails; from then on, each build on this instance reports the
     * stored exception instead of sending.
     */
    private boolean sslFailed;
    private Exception sslException;

    /**
     * Reads JSON response bodies; request bodies and error bodies each get a new
     * BackendObjectMapper instead.
     */
    private ObjectMapper objectMapper = new BackendObjectMapper();

    public OkHttpTransport(boolean supportsTls12) {
        if (client == null) {
            client = new OkHttpClient();

            int cacheSize = 1024 * 1024; // 1 MiB
            Cache cache = new Cache(new File("/cacheDir"), cacheSize);
            client.setCache(cache);
            // Registered as a network interceptor, so it sees each request as it goes to the
            // connection, including that connection.
            client.networkInterceptors().add(new LoggingInterceptor("OkHttpWrapper"));
            client.setConnectTimeout(10, TimeUnit.SECONDS);
            client.setReadTimeout(30, TimeUnit.SECONDS);
            client.setWriteTimeout(30, TimeUnit.SECONDS);

            try {
                TlsSocketFactoryProvider sslHelper = new TlsSocketFactoryProvider();
                // With TLS 1.2 support, the client is limited to a single connection spec that
                // allows only TLS 1.2 with the MODERN_TLS cipher suites. Otherwise only the socket
                // factory is replaced and the default connection specs stay.
                if (supportsTls12) {
                    client.setSslSocketFactory(sslHelper.createTls12SocketFactory());
                    ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                            .tlsVersions(TlsVersion.TLS_1_2)
                            .build();
                    client.setConnectionSpecs(Collections.singletonList(cs));
                } else {
                    client.setSslSocketFactory(sslHelper.createTlsSocketFactory());
                }
            } catch (KeyStoreException | CertificateException | IOException | KeyManagementException | NoSuchAlgorithmException e) {
                // Any of these setup exceptions leaves the client unset and marks this instance as
                // failed; the constructor itself does not throw.
                Log.w("OkHttpWrapper", "SSL pinning failed: " + e.getMessage());
                client = null;
                sslFailed = true;
                sslException = e;
            }
        }
    }

    @Override
    public void sendText(HttpMethod method, String url, RequestCallback<String> requestCallback, Map<String, String> headers, Map<String, String> body) {
        Log.i("OkHttpWrapper", "Starting request=" + method + " url=" + url);
        Log.d("OkHttpWrapper", "payload= " + body);
        Request request = buildTextRequest(method, url, requestCallback, headers, body);

        // A null request here means the SSL failure has already been reported to the callback, so
        // nothing more is done.
        if (request == null) {
            Log.w("OkHttpWrapper", "Unable to create request");
            return;
        }

        Log.d("OkHttpWrapper", "Request:" + request.toString());
        enqueueText(request, requestCallback);
    }

    private Request buildTextRequest(HttpMethod method, String url, RequestCallback<String> requestCallback, Map<String, String> headers, Map<String, String> body) {
        if (sslFailed) {
            reportPinningFailure(requestCallback);
            return null;
        }
        Request request = null;
        // A GET never carries a form body. Every other case goes through
        // buildFormBody, which throws IllegalArgumentException when the map is null.
        if (method == HttpMethod.GET) {
            request = new Request.Builder().url(url).headers(Headers.of(headers)).build();
        } else {
            request = new Request.Builder().url(url).headers(Headers.of(headers)).method(toMethodName(method), buildFormBody(body)).build();
        }
        return request;
    }

    /**
     * OkHttp calls back on its own thread, and each outcome is handed to a Bolts background task
     * with a ContinuationHandler attached, so an exception inside the callback still turns into an
     * error.
     */
    private <T> void enqueueText(Request request, final RequestCallback<String> requestCallback) {
        if (request == null) {
            return;
        }
        client.newCall(request).enqueue(new Callback() {

            public void onFailure(Request request, final IOException e) {
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() {
                        // Errors pass a null request as the source; ApiRequest's forwarder
                        // replaces it with the originating request.
                        requestCallback.onError(null, exceptionToError(e));
                        return null;
                    }
                }).continueWith(new ContinuationHandler<String>(requestCallback));
            }

            public void onResponse(final Response response) {
                if (response.isSuccessful()) {
                    Task.callInBackground(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            // string() reads and closes the body; an IOException here faults the
                            // task and reaches the callback through ContinuationHandler as
                            // SERVER_ERROR.
                            requestCallback.onSuccess(null, response.body().string());
                            return null;
                        }
                    }).continueWith(new ContinuationHandler<String>(requestCallback));
                } else {
                    Task.callInBackground(new Callable<Object>() {
                        @Override
                        public Object call() {
                            requestCallback.onError(null, responseToError(response));
                            return null;
                        }
                    }).continueWith(new ContinuationHandler<String>(requestCallback));
                }
            }
        });
    }

    @Override
    public <T, Q> void sendJson(HttpMethod method, String url, Class<T> dtoClass, RequestCallback<T> requestCallback, Map<String, String> headers, Q body) {
        Log.i("OkHttpWrapper", "Starting JSON request=" + method + " url=" + url);

        // buildJsonRequest reports its own failures to the callback before returning null, so this
        // check only stops the send.
        Request request = buildJsonRequest(method, url, requestCallback, headers, body);

        if (request == null) {
            Log.w("OkHttpWrapper", "Unable to create request");
            return;
        }

        Log.d("OkHttpWrapper", "Request:" + request.toString());
        enqueueJson(request, dtoClass, requestCallback);
    }

    private <T, Q> Request buildJsonRequest(HttpMethod method, String url, RequestCallback<T> requestCallback,
                                            Map<String, String> headers, Q body) {
        if (sslFailed) {
            Log.w("OkHttpWrapper", "An SSLException has occurred");
            reportPinningFailure(requestCallback);
            return null;
        }
        String str = null;
        try {
            ObjectMapper mapper = new BackendObjectMapper();
            str = mapper.writeValueAsString(body);
        } catch (JsonProcessingException e) {
            Log.e("OkHttpWrapper", "json mapping error", e);
            requestCallback.onError(null, exceptionToError(e));
            return null;
        }
        // writeValueAsString(null) yields the text "null", so a missing body does not land here.
        if (str == null) {
            requestCallback.onError(null, new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Error mapping json"));
            return null;
        }
        // Masking applies only to the logged copy; str itself is sent unchanged.
        String maskedBodyString = LocalizationUtils.maskValues(str, sensitiveFields);
        Log.d("OkHttpWrapper", "Request Body: " + maskedBodyString);
        Request request = null;
        // For GET the serialized body is not attached: the method is set with a null body, which
        // OkHttp accepts for GET.
        if (method == HttpMethod.GET) {
            request = new Request.Builder().url(url).headers(Headers.of(headers)).method(toMethodName(method), null).build();
        } else {
            request = new Request.Builder().url(url).headers(Headers.of(headers)).method(toMethodName(method), RequestBody.create(jsonMediaType, str)).build();
        }
        return request;
    }

    private <T> void enqueueJson(Request request, final Class<T> dtoClass, final RequestCallback<T> callback) {
        if (request == null) {
            return;
        }

        client.newCall(request).enqueue(new Callback() {

            public void onFailure(Request request, final IOException e) {
                Log.d("OkHttpWrapper", "Failed:" + e.getLocalizedMessage());
                e.printStackTrace();
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() {
                        callback.onError(null, exceptionToError(e));
                        return null;
                    }
                }).continueWith(new ContinuationHandler<T>(callback));
            }

            public void onResponse(final Response response) {
                // Non-2xx responses go to responseToError, which classifies them by status code
                // and otherwise tries to parse a backend error body.
                if (!response.isSuccessful()) {
                    Task.callInBackground(new Callable<Object>() {
                        @Override
                        public Object call() {
                            callback.onError(null, responseToError(response));
                            return null;
                        }
                    }).continueWith(new ContinuationHandler<T>(callback));
                } else {
                    Task.callInBackground(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            String body = response.body().string();
                            // Release builds log at most the first 1000 characters, e.g. a
                            // 2500-character body is logged as 1000 characters plus ....
                            if (Log.isDebugBuild()) {
                                Log.d("OkHttpWrapper", "Response body: " + body);
                            } else {
                                if (body.length() > 1000) {
                                    Log.d("OkHttpWrapper", "Response body: " + body.substring(0, 1000) + "...");
                                } else {
                                    Log.d("OkHttpWrapper", "Response body: " + body);
                                }
                            }
                            // If readValue cannot map the body to dtoClass, the exception faults
                            // the task and ContinuationHandler turns it into a SERVER_ERROR
                            // callback.
                            callback.onSuccess(null, objectMapper.readValue(body, dtoClass));
                            return null;
                        }
                    }).continueWith(new ContinuationHandler<T>(callback));
                }
            }
        });
    }

    /**
     * Turns the map into a form-encoded body with keys and values trimmed. A null map, a null key
     * or value, an empty trimmed key, or a NUL character in either rejects the whole body with
     * IllegalArgumentException, which propagates out of sendText.
     */
    private RequestBody buildFormBody(Map<String, String> body) {
        if (body == null) {
            throw new IllegalArgumentException("Expected map with body names and values");
        }
        FormEncodingBuilder formBuilder = new FormEncodingBuilder();
        for (Map.Entry<String, String> param : body.entrySet()) {
            if (param.getKey() == null || param.getValue() == null) {
                throw new IllegalArgumentException("Body params cannot be null");
            }
            String name = param.getKey().trim();
            String value = param.getValue().trim();
            if (name.length() == 0 || name.indexOf(0) != -1 ||
                    value.indexOf(0) != -1) {
                throw new IllegalArgumentException("Unexpected body param: " + name + ": " + value);
            }
            formBuilder.add(name, value);
        }
        return formBuilder.build();
    }

    /**
     * Each listed constant maps to its own name; the default branch returns GET for any constant
     * not listed.
     */
    private String toMethodName(HttpMethod method) {
        switch (method) {
            case GET:
            case POST:
            case PUT:
            case DELETE:
            case PATCH:
                return method.name();
            default:
                return "GET";
        }
    }

    /**
     * Maps a transport exception to an error type. Handshake and certificate problems become a
     * pinning failure, socket timeouts become a timeout, and anything else becomes server
     * unavailable with the exception attached.
     */
    public static MposError exceptionToError(final Exception e) {
        Log.w("OkHttpWrapper", "Request failed: " + e + " " + Arrays.toString(e.getStackTrace()));
        if (e instanceof SSLHandshakeException || e instanceof CertificateException) {
            return new DefaultMposError(ErrorType.SERVER_PINNING_WITH_REMOTE_FAILED, "SSL endpoint could not be verified. Please make sure you are able to connect directly to our backend. error=" + e);
        } else if (e instanceof SocketTimeoutException) {
            return new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Server timeout, error=" + e);
        } else {
            DefaultMposError mposError = new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Server unavailable, error=" + e);
            mposError.add(e);
            return mposError;
        }
    }

    /**
     * Classifies a failed response in a fixed order. A 504 or 408 gives a timeout; a message
     * mentioning authentication challenges, or a 401, gives authentication failed; a 503 gives
     * unavailable. The body is closed in those cases because it is not read. Any other status
     * reads the body and maps it as a backend error DTO, falling back to an invalid-response error
     * that carries the raw text, or null if reading the body failed.
     */
    public static MposError responseToError(Response response) {
        Log.w("OkHttpWrapper", "Request failed: " + response + " ");
        String error = response.code() + ": " + response.message();
        if (response.code() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT || response.code() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
            closeBody(response);
            return new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Service timeout, error=" + error);
        } else if (response.message() != null && response.message().contains("authentication challenges")) {
            closeBody(response);
            return new DefaultMposError(ErrorType.SERVER_AUTHENTICATION_FAILED, "Authentication failed. Have you provided the correct merchant id and merchant secret?, error=" + error);
        } else if (response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            closeBody(response);
            return new DefaultMposError(ErrorType.SERVER_AUTHENTICATION_FAILED, "Authentication failed. Have you provided the correct merchant id and merchant secret?, error=" + error);
        } else if (response.code() == HttpURLConnection.HTTP_UNAVAILABLE) {
            closeBody(response);
            return new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Service unavailable, error= " + error);
        } else {
            String errorText = null;
            try {
                errorText = response.body().string();
                ObjectMapper mapper = new BackendObjectMapper();
                BackendErrorDTO backendErrorDTO = mapper.readValue(errorText, BackendErrorDTO.class);
                return new DTOConversionHelper().createMposError(backendErrorDTO);
            } catch (Exception ex) {
                Log.w("OkHttpWrapper", "result of error mapping: " + ex.getLocalizedMessage());
                return new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Invalid response from server=" + errorText);
            }
        }
    }

    private static void closeBody(Response response) {
        try {
            // A failure while closing is only logged, so the caller still gets the classified
            // error.
            response.body().close();
        } catch (IOException e) {
            Log.w("OkHttpWrapper", "Closing response body failed: " + e.getMessage());
        }
    }

    /**
     * Attaches the exception stored during construction to a pinning error and passes it to the
     * callback.
     */
    private <T> void reportPinningFailure(RequestCallback<T> requestCallback) {
        DefaultMposError error = new DefaultMposError(ErrorType.SERVER_PINNING_WITH_REMOTE_FAILED, "SSL endpoint could not be verified. Please make sure you are able to connect directly to our backend.");
        error.add(sslException);
        requestCallback.onError(null, error);
    }

    /**
     * Runs after each background callback task and acts only when that task was cancelled or
     * threw, e.g. when JSON mapping or the success callback raised an exception. The callback then
     * gets a SERVER_ERROR wrapping that exception, so a callback whose onSuccess threw also
     * receives onError.
     */
    private class ContinuationHandler<T> implements Continuation<Object, Object> {

        private RequestCallback<T> callback;

        public ContinuationHandler(RequestCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public Object then(Task<Object> task) {
            if (task.isCancelled() || task.isFaulted()) {
                DefaultMposError error = new DefaultMposError(ErrorType.SERVER_ERROR, "HTTP request failed with error:" + task.getError());
                error.add(task.getError());
                callback.onError(null, error);
            }
            return null;
        }
    }
}
