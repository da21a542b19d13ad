/*
 * Implements ServiceWrapper on OkHttp with two process-wide clients. Both are built the same way,
 * with a 1 MiB disk cache, the logging network interceptor and a TLS socket factory, and they
 * differ only in read and write timeouts. Form, multipart and JSON requests are built here,
 * rejected through notifySslFailure when TLS setup failed for this wrapper, and otherwise enqueued
 * asynchronously. OkHttp callbacks hand each outcome to a Bolts background task that calls the
 * listener with the body string, a Jackson-parsed object or an MposError, and each task is chained
 * to a FailureContinuation for that listener. The static toMposError methods map transport
 * exceptions and unsuccessful responses to error types.
 */
package io.mpos.network.http;

import bolts.Task;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.ConnectionSpec;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.TlsVersion;

import io.mpos.backend.json.BackendJsonSerializer;
import io.mpos.network.TlsSocketFactoryProvider;
import io.mpos.network.sydatra.support.FailureContinuation;
import io.mpos.network.sydatra.support.JsonRequestBody;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.sydatra.services.response.BackendObjectMapper;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendErrorDTO;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

public class OkHttpServiceWrapper implements ServiceWrapper {

    /**
     * Content type for the JSON request bodies created in buildJsonRequest.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * BackendObjectMapper serializes JSON request bodies and parses both successful responses and
     * backend error bodies.
     */
    private final ObjectMapper objectMapper = new BackendObjectMapper();
    /**
     * Used only to print request and response objects in debug builds.
     */
    private final BackendJsonSerializer serializer = BackendJsonSerializer.INSTANCE;
    /**
     * Shared by every wrapper in the process. The first successful constructor call fixes their TLS setup,
     * and supportsTls12 passed to later wrappers has no effect.
     */
    private static OkHttpClient sharedClient;
    /**
     * Second shared client, created like sharedClient but with 10 s read and write timeouts
     * instead of 30 s; sendJsonWithReducedTimeout sends through it.
     */
    private static OkHttpClient longTimeoutClient;
    /**
     * Set by either createClient call in this instance and never reset; once true, the send
     * methods report the stored sslFailure to their listener instead of sending.
     */
    private boolean sslFailed;
    private Exception sslFailure;

    public OkHttpServiceWrapper(boolean supportsTls12) {
        // A client is built only while the static field is null and is published only if TLS setup
        // succeeded, so a failed attempt leaves the field null for the next wrapper to retry. A
        // wrapper that finds both clients already set keeps sslFailed false.
        if (sharedClient == null) {
            OkHttpClient client = createClient(supportsTls12, 10, 30);
            if (!sslFailed) {
                sharedClient = client;
            }
        }

        if (longTimeoutClient == null) {
            // Because sslFailed is not reset, this client is not published either if the first
            // call failed, even when its own setup succeeds.
            OkHttpClient client = createClient(supportsTls12, 10, 10);
            if (!sslFailed) {
                longTimeoutClient = client;
            }
        }
    }

    /**
     * Returns a configured client even when TLS setup throws; the caller learns of the failure
     * only through sslFailed and sslFailure.
     */
    private OkHttpClient createClient(boolean supportsTls12, int connectTimeout, int readWriteTimeout) {
        OkHttpClient client = new OkHttpClient();
        client.setCache(new Cache(new File("/cacheDir"), 1024 * 1024));
        // As a network interceptor, LoggingInterceptor runs once per network request, redirects
        // and retries included, and has the live connection available.
        client.networkInterceptors().add(new LoggingInterceptor("OkHttpWrapper"));
        client.setConnectTimeout(connectTimeout, TimeUnit.SECONDS);
        client.setReadTimeout(readWriteTimeout, TimeUnit.SECONDS);
        client.setWriteTimeout(readWriteTimeout, TimeUnit.SECONDS);


        try {
            TlsSocketFactoryProvider provider = new TlsSocketFactoryProvider();
            // With TLS 1.2 the client accepts only TLS 1.2 over the modern cipher suites, plus
            // cleartext connections; otherwise only the socket factory is replaced and OkHttp's
            // default connection specs stay.
            if (supportsTls12) {
                client.setSslSocketFactory(provider.createTls12SocketFactory());
                ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS)
                        .tlsVersions(TlsVersion.TLS_1_2)
                        .build();
                client.setConnectionSpecs(Arrays.asList(cs, ConnectionSpec.CLEARTEXT));
            } else {
                client.setSslSocketFactory(provider.createTlsSocketFactory());
            }
        } catch (KeyStoreException | CertificateException | IOException | KeyManagementException | NoSuchAlgorithmException e) {
            Log.w("OkHttpWrapper", "SSL pinning failed: " + e.getMessage(), e);
            this.sslFailed = true;
            this.sslFailure = e;
        }
        return client;
    }

    /**
     * Invalid form data surfaces as an IllegalArgumentException on the calling thread, not through
     * the listener.
     */
    @Override
    public void send(final HttpMethod method, String url, final HttpServiceListener<String> listener, Map<String, String> headerFields, Map<String, String> formData) {
        Log.i("OkHttpWrapper", "Starting request=" + method + " url=" + url);
        Log.d("OkHttpWrapper", "payload= " + formData);

        Request request = buildRequest(method, url, listener, headerFields, formData);
        // A null request means TLS setup failed and the listener has already been told,
        // synchronously on this thread.
        if (request == null) {
            Log.w("OkHttpWrapper", "Unable to create request");
            return;
        }
        Log.d("OkHttpWrapper", "Request:" + request.toString());

        enqueueString(request, listener);
    }

    @Override
    public void sendMultipart(final String url, final HttpServiceListener<String> listener, final Map<String, String> headerFields, final File zipFile) {

        // A null file returns without any listener callback.
        if (zipFile == null) {
            return;
        }

        Log.i("OkHttpWrapper", "Starting request=POST(MULTIPART) url=" + url);

        Request request = buildMultipartRequest(url, listener, headerFields, zipFile);
        if (request == null) {
            Log.w("OkHttpWrapper", "Unable to create request");
            return;
        }
        Log.d("OkHttpWrapper", "Request:" + request.toString());

        enqueueString(request, listener);
    }

    private Request buildRequest(HttpMethod method, final String url, HttpServiceListener<String> listener, Map<String, String> headerFields, Map<String, String> formData) {
        if (sslFailed) {
            notifySslFailure(listener);
            return null;
        }

        // A GET never carries a body. Everything else goes through buildFormBody, which throws
        // when formData is null, e.g. for a POST with null formData.
        if (method == HttpMethod.GET) {
            return new Request.Builder()
                    .url(url)
                    .headers(Headers.of(headerFields))
                    .build();
        } else {
            return new Request.Builder()
                    .url(url)
                    .headers(Headers.of(headerFields))
                    .method(toOkHttpMethod(method), buildFormBody(formData))
                    .build();
        }
    }

    private Request buildMultipartRequest(final String url, final HttpServiceListener<String> listener, final Map<String, String> headerFields, final File zipFile) {
        if (sslFailed) {
            notifySslFailure(listener);
            return null;
        }

        if (zipFile == null) {
            throw new IllegalArgumentException("Expected file parameter");
        }

        RequestBody requestBody = new MultipartBuilder()
                .type(MultipartBuilder.FORM)
                .addFormDataPart("file", zipFile.getName(), RequestBody.create(MediaType.parse("application/zip"), zipFile))
                .build();

        return new Request.Builder()
                .url(url)
                .headers(Headers.of(headerFields))
                .method(toOkHttpMethod(HttpMethod.POST), requestBody)
                .build();
    }

    /**
     * OkHttp calls back on its dispatcher thread. Each outcome is then handed to a Bolts
     * background task, and the continuation receives that task whether the listener call returned
     * or threw.
     */
    private <T> void enqueueString(final Request okHttpRequest, final HttpServiceListener<String> listener) {
        if (okHttpRequest == null) {
            return;
        }
        sharedClient.newCall(okHttpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        // The service argument is null here; HttpService.ListenerRelay substitutes
                        // the sending service.
                        listener.onHTTPServiceFailure(null, toMposError(e));
                        return null;
                    }
                }).continueWith(FailureContinuation.forHttpListener("HTTP request failed", listener));
            }

            @Override
            public void onResponse(final Response response) {
                if (response.isSuccessful()) {
                    Task.callInBackground(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            // string() reads the whole body into memory; an IOException while
                            // reading fails the task, which the continuation then receives.
                            listener.onHTTPServiceSuccess(null, response.body().string());
                            return null;
                        }
                    }).continueWith(FailureContinuation.forHttpListener("HTTP successful request handling", listener));
                } else {
                    Task.callInBackground(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            listener.onHTTPServiceFailure(null, toMposError(response, objectMapper));
                            return null;
                        }
                    }).continueWith(FailureContinuation.forHttpListener("HTTP unsuccessful request handling", listener));
                }
            }
        });
    }

    @Override
    public <T, Q> void sendJson(HttpMethod method, String url, Class<T> returnType, HttpServiceListener<T> listener, Map<String, String> headerFields, Q objectToSerialize) {
        // Uses sharedClient, with a 10 s connect timeout and 30 s read and write timeouts.
        sendJsonWithClient(sharedClient, method, url, returnType, listener, headerFields, objectToSerialize);
    }

    @Override
    public <T, Q> void sendJsonWithReducedTimeout(HttpMethod method, String url, Class<T> returnType, HttpServiceListener<T> listener, Map<String, String> headerFields, Q objectToSerialize) {
        // Uses longTimeoutClient, whose read and write timeouts are 10 s, against 30 s on
        // sharedClient.
        sendJsonWithClient(longTimeoutClient, method, url, returnType, listener, headerFields, objectToSerialize);
    }

    /**
     * Follows the same callback flow as enqueueString, but parses a successful body into
     * returnType inside the background task and logs transport failures before mapping them.
     */
    private <T> void enqueueJson(OkHttpClient client, final Request okHttpRequest, final Class<T> returnType, final HttpServiceListener<T> listener) {
        if (okHttpRequest == null) {
            return;
        }
        client.newCall(okHttpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(final Request request, final IOException e) {
                Log.w("OkHttpWrapper", "Failed:" + e.getLocalizedMessage(), e);
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        listener.onHTTPServiceFailure(null, toMposError(e));
                        return null;
                    }
                }).continueWith(FailureContinuation.forHttpListener("HTTP request failed", listener));
            }

            @Override
            public void onResponse(final Response response) {
                // The early return keeps the success task from also running for an unsuccessful
                // response.
                if (!response.isSuccessful()) {
                    Task.callInBackground(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            listener.onHTTPServiceFailure(null, toMposError(response, objectMapper));
                            return null;
                        }
                    }).continueWith(FailureContinuation.forHttpListener("HTTP unsuccessful request handling", listener));
                    return;
                }
                Task.callInBackground(new Callable<Object>() {
                    @Override
                    public Object call() throws Exception {
                        T t = parseResponse(response, returnType);

                        listener.onHTTPServiceSuccess(null, t);
                        return null;
                    }
                }).continueWith(FailureContinuation.forHttpListener("HTTP successful request handling", listener));

            }
        });
    }

    /**
     * Streams the body straight into Jackson. The finally block closes the body even when parsing
     * throws, and the IOException then propagates to the task.
     */
    private <T> T parseResponse(Response response, Class<T> returnType) throws IOException {
        T result;
        try {
            result = objectMapper.readValue(response.body().byteStream(), returnType);

            if (Log.isDebugBuild()) {
                Log.d("OkHttpWrapper", "Response body: " + serializer.serialize(result));
            }
        } finally {
            response.body().close();
        }
        return result;
    }

    /**
     * The TLS check comes before the request is built, so nothing is enqueued on a static client
     * that may still be null after a failed setup.
     */
    private <T, Q> void sendJsonWithClient(OkHttpClient client, HttpMethod method, String url, Class<T> returnType, HttpServiceListener<T> listener, Map<String, String> headerFields, Q objectToSerialize) {
        Log.i("OkHttpWrapper", "Starting JSON request=" + method + " url=" + url);

        if (sslFailed) {
            Log.w("OkHttpWrapper", "An SSLException has occurred");
            notifySslFailure(listener);
            return;
        }

        Request okHttpRequest = buildJsonRequest(url, method, headerFields, objectToSerialize);
        enqueueJson(client, okHttpRequest, returnType, listener);
    }

    /**
     * GET gets no body even if objectToSerialize is set; each other method serializes the object
     * as JSON through JsonRequestBody with the shared mapper.
     */
    private <Q> Request buildJsonRequest(String url, HttpMethod method, Map<String, String> headerFields, Q objectToSerialize) {
        Request.Builder builder = new Request.Builder()
                .url(url)
                .headers(Headers.of(headerFields));
        if (!(method == HttpMethod.GET)) {
            builder.method(toOkHttpMethod(method), new JsonRequestBody(JSON_MEDIA_TYPE, objectToSerialize, objectMapper));
        }
        Request okHttpRequest = builder.build();

        // Logs whenever an object was passed, including for a GET that does not send it.
        if (Log.isDebugBuild() && objectToSerialize != null) {
            Log.d("OkHttpWrapper", "Request body: " + serializer.serialize(objectToSerialize));
        }

        return okHttpRequest;
    }

    /**
     * Trims names and values and rejects null entries, names that are empty after trimming, and
     * NUL characters. Example: {" amount ":" 10 "} is added as amount=10, while {"  ":"x"} throws.
     * An empty map yields an empty form body.
     */
    private RequestBody buildFormBody(Map<String, String> formData) {
        if (formData == null) {
            throw new IllegalArgumentException("Expected map with body names and values");
        }
        FormEncodingBuilder builder = new FormEncodingBuilder();
        for (Map.Entry<String, String> param : formData.entrySet()) {
            if (param.getKey() == null || param.getValue() == null) {
                throw new IllegalArgumentException("Body params cannot be null");
            }
            String name = param.getKey().trim();
            String value = param.getValue().trim();
            if (name.length() == 0 || name.indexOf(0) != -1 || value.indexOf(0) != -1) {
                throw new IllegalArgumentException("Unexpected body param: " + name + ": " + value);
            }
            builder.add(name, value);
        }
        return builder.build();
    }

    /**
     * Each HttpMethod constant maps to its own name, which OkHttp takes as the request method.
     */
    private String toOkHttpMethod(HttpMethod method) {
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
     * Handshake or certificate exceptions map to SERVER_PINNING_WITH_REMOTE_FAILED and
     * SocketTimeoutException maps to SERVER_TIMEOUT. Any other exception gives SERVER_UNAVAILABLE
     * with the exception attached.
     */
    public static MposError toMposError(Exception error) {
        io.mpos.shared.helper.Log.w("OkHttpWrapper", "Request failed: " + error + " " + Arrays.toString(error.getStackTrace()));


        if (error instanceof SSLHandshakeException || error instanceof CertificateException) {
            return new DefaultMposError(ErrorType.SERVER_PINNING_WITH_REMOTE_FAILED,
                    "SSL endpoint could not be verified. Please make sure you are able to connect directly to our backend. error=" + error);
        } else if (error instanceof SocketTimeoutException) {
            return new DefaultMposError(ErrorType.SERVER_TIMEOUT,
                    "Server timeout, error=" + error);
        } else {
            DefaultMposError mposError = new DefaultMposError(ErrorType.SERVER_UNAVAILABLE,
                    "Server unavailable, error=" + error);
            mposError.add(error);
            return mposError;
        }
    }

    /**
     * Checks run in order and the first match wins. 504 or 408 means timeout, a message mentioning
     * authentication challenges or a 401 means authentication failed, and 503 means unavailable.
     * Any other status has its body parsed as BackendErrorDTO and converted by
     * DTOConversionHelper. If reading or parsing throws, as for an HTML error page, the result is
     * SERVER_INVALID_RESPONSE carrying the raw body, or null as the body if reading itself failed.
     */
    public static MposError toMposError(final Response response, ObjectMapper objectMapper) {
        io.mpos.shared.helper.Log.w("OkHttpWrapper", "Request failed: " + response + " ");

        final String httpError = response.code() + ": " + response.message();

        // Branches that do not read the body close it explicitly through closeQuietly.
        if (response.code() == 504 || response.code() == 408) {
            closeQuietly(response);
            return new DefaultMposError(ErrorType.SERVER_TIMEOUT,
                    "Service timeout, error=" + httpError);
        } else if (response.message() != null && response.message().contains("authentication challenges")) {
            closeQuietly(response);
            return new DefaultMposError(ErrorType.SERVER_AUTHENTICATION_FAILED,
                    "Authentication failed. Have you provided the correct merchant id and merchant secret?, error=" + httpError);
        } else if (response.code() == 401) {
            closeQuietly(response);
            return new DefaultMposError(ErrorType.SERVER_AUTHENTICATION_FAILED,
                    "Authentication failed. Have you provided the correct merchant id and merchant secret?, error=" + httpError);
        } else if (response.code() == 503) {
            closeQuietly(response);
            return new DefaultMposError(ErrorType.SERVER_UNAVAILABLE,
                    "Service unavailable, error= " + httpError);
        } else {
            String responseBody = null;
            try {
                responseBody = response.body().string();
                BackendErrorDTO backendErrorDTO = objectMapper.readValue(responseBody, BackendErrorDTO.class);
                return new DTOConversionHelper().createMposError(backendErrorDTO);
            } catch (Exception e) {
                Log.w("OkHttpWrapper", "result of error mapping: " + e.getLocalizedMessage());
                return new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Invalid response from server=" + responseBody);
            }
        }
    }

    /**
     * Logs and swallows the IOException, so a failed close does not stop the error mapping from
     * returning.
     */
    private static void closeQuietly(Response response) {
        try {
            response.body().close();
        } catch (IOException e) {
            Log.w("OkHttpWrapper", "Could not close response body: " + e.getLocalizedMessage());
        }
    }

    /**
     * Calls the listener directly on the current thread, unlike the enqueue paths that go through
     * a background task, and attaches the stored sslFailure to the error.
     */
    private <T> void notifySslFailure(HttpServiceListener<T> listener) {
        DefaultMposError error = new DefaultMposError(ErrorType.SERVER_PINNING_WITH_REMOTE_FAILED,
                "SSL endpoint could not be verified. Please make sure you are able to connect directly to our backend.");
        error.add(sslFailure);

        listener.onHTTPServiceFailure(null, error);
    }
}
