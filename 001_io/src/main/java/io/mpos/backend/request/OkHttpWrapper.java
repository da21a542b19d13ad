/*
 * Implements HttpClient on one OkHttp client that is shared across all wrapper instances and
 * configured once, with a small disk cache, an SSL socket factory from SslSocketFactoryProvider, a
 * logging network interceptor and fixed timeouts. sendRequest builds form-encoded requests and
 * sendJsonRequest builds JSON requests. Both stop early with a pinning failure once socket factory
 * setup has failed, and otherwise enqueue the call with a response handler that reports back on a
 * background task. The static toMposError overloads map IOExceptions and unsuccessful responses to
 * MposError types for those handlers, and ContinuationErrorHandler catches anything thrown inside
 * their background tasks.
 */
package io.mpos.backend.request;

import bolts.Continuation;
import bolts.Task;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import io.mpos.internal.callback.SslSocketFactoryProvider;
import io.mpos.internal.processing.ProviderEndpoints;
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
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

public final class OkHttpWrapper implements HttpClient {

    /**
     * Static and set up only while still null, so the first wrapper constructed fixes the cache,
     * SSL and timeout settings for every later wrapper; the config argument is not used for it.
     */
    private static OkHttpClient client = null;
    private static MediaType jsonMediaType  = MediaType.parse("application/json; charset=utf-8");
    /**
     * Per-instance mapper that JsonResponseHandler uses to parse successful reply bodies.
     */
    ObjectMapper mapper = new BackendObjectMapper();
    /**
     * Static like the client and only ever set to true here, so once socket factory setup fails,
     * every wrapper refuses to send.
     */
    private static boolean sslFailed;

    public OkHttpWrapper(ProviderEndpoints config) {
        if (client == null) {
            client = new OkHttpClient();

            File cacheDirectory = new File("/cacheDir");
            // 1024 * 1024 = 1,048,576 bytes, so the response cache holds at most 1 MiB.
            int cacheSize = 1024 * 1024;
            Cache cache = new Cache(cacheDirectory, cacheSize);
            client.setCache(cache);

            try {
                // Any of the listed exceptions sets sslFailed. Requests through any wrapper then
                // fail fast with SERVER_PINNING_WITH_REMOTE_FAILED instead of being sent.
                new SslSocketFactoryProvider();
                // The provider is instantiated before its static getSocketFactory is called, and
                // the catch below covers both steps.
                client.setSslSocketFactory(SslSocketFactoryProvider.getSocketFactory());
            } catch (KeyStoreException | CertificateException | IOException | KeyManagementException | NoSuchAlgorithmException e) {
                sslFailed = true;
                e.printStackTrace();
            }

            // Added as a network interceptor, so it logs each round trip to the server; replies
            // served entirely from the cache do not reach it.
            client.networkInterceptors().add(new LoggingInterceptor());
            // Connect attempts give up after 10 seconds and each read or write after 30; a timeout
            // surfaces as SocketTimeoutException, which toMposError maps to SERVER_TIMEOUT.
            client.setConnectTimeout(10, TimeUnit.SECONDS);
            client.setReadTimeout(30, TimeUnit.SECONDS);
            client.setWriteTimeout(30, TimeUnit.SECONDS);
        }
    }

    @Override
    public final void sendRequest(final HttpMethod method,
                                         final String url,
                                         final ResponseCallback<String> callback,
                                         Map<String, String> requestHeaders,
                                         Map<String, String> body) {

        Log.i("OkHttpWrapper", "Starting request=" + method + " url=" + url);
        Log.d("OkHttpWrapper", "payload= " + body);

        final Request request;
        // In this branch the callback hears of the failure synchronously on the caller's thread,
        // and request stays null so nothing is enqueued.
        if (sslFailed) {
            // notify listener and don`t try to build the request
            notifyPinningFailure(callback);
            request = null;
        } else if (body == null || method == HttpMethod.GET) {
            // A GET, or any method with a null body, is built with no request body, so form fields
            // given with a GET are dropped.
            request = new Request
                    .Builder()
                    .url(url)
                    .headers(Headers.of(requestHeaders))
                    .method(toMethodName(method), null)
                    .build();
        } else {
            // buildFormBody throws IllegalArgumentException for empty names and for null or
            // NUL-containing entries; that exception reaches the caller of sendRequest directly
            // rather than the callback.
            request = new Request
                    .Builder()
                    .url(url)
                    .headers(Headers.of(requestHeaders))
                    .method(toMethodName(method), buildFormBody(body))
                    .build();
        }

        Log.d("OkHttpWrapper", "Request:" + request);

        if (request != null) {
            // The handler later delivers the text body or a mapped error on a background task.
            client.newCall(request).enqueue(new StringResponseHandler(this, callback));
        }
    }

    @Override
    public final <T> void sendJsonRequest(final HttpMethod method,
                                             final String url,
                                             Class<T> responseType,
                                             ResponseCallback<T> callback,
                                             final Map<String, String> requestHeaders,
                                             final Object body) {
        Log.i("OkHttpWrapper", "Starting JSON request=" + method + " url=" + url);

        // buildRequest returns null only after it has already reported the failure to the
        // callback, so only a non-null request is enqueued.
        final Request request = buildRequest(method, url, callback, requestHeaders, body);

        Log.d("OkHttpWrapper", "Request:" + request);

        if (request != null) {
            // The wrapper itself goes to the handler so it can use this instance's mapper and the
            // error mapping.
            client.newCall(request).enqueue(new JsonResponseHandler(this, callback, responseType));
        }
    }

    private <T> Request buildRequest(HttpMethod method, String url, ResponseCallback<T> callback,
                                     Map<String, String> requestHeaders, Object body) {
        Request request = null;

        // Checked before serialization, so no JSON work is done once socket setup has failed.
        if (sslFailed) {
            // notify listener and don`t try to build the request
            notifyPinningFailure(callback);
            return null;
        }

        BackendObjectMapper mapper = new BackendObjectMapper();
        String json = null;
        try {
            // The body is serialized for every method, including GET, so a body that cannot be
            // serialized fails the call even when it would not be sent.
            json = mapper.writeValueAsString(body);
        } catch (JsonProcessingException e) {
            Log.e("OkHttpWrapper", "json mapping error", e);
            callback.onFailure(null, toMposError(e));
            return null;
        }

        // Serialization failures return above. If json is still null, no request is built.
        if (json == null) {
            DefaultMposError error = new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Error mapping json");
            callback.onFailure(null, error);
            return null;
        }

        Log.d("OkHttpWrapper", "Request Body: " + json);

        // For GET the serialized JSON is only logged; the request goes out without a body.
        if (method == HttpMethod.GET) {
            request = new Request
                    .Builder()
                    .url(url)
                    .headers(Headers.of(requestHeaders))
                    .method(toMethodName(method), null)
                    .build();
        } else {
            request = new Request
                    .Builder()
                    .url(url)
                    .headers(Headers.of(requestHeaders))
                    .method(toMethodName(method), RequestBody.create(jsonMediaType, json))
                    .build();
        }

        return request;
    }

    private static RequestBody buildFormBody(Map<String, String> body) {
        if (body != null) {
            FormEncodingBuilder formEncodingBuilder = new FormEncodingBuilder();
            String name;
            String value;
            for (Map.Entry<String, String> next : body.entrySet()) {
                if (next.getKey() != null && next.getValue() != null) {
                    // Keys and values are trimmed first, so a key made only of spaces counts as
                    // empty.
                    name = next.getKey().trim();
                    value = next.getValue().trim();
                    // indexOf(0) looks for the NUL character, so a name or value containing it is
                    // rejected, along with an empty name.
                    if (name.length() == 0 || name.indexOf(0) != -1 || value.indexOf(0) != -1) {
                        throw new IllegalArgumentException("Unexpected body param: " + name + ": " + value);
                    }
                    formEncodingBuilder.add(name, value);
                } else {
                    throw new IllegalArgumentException("Body params cannot be null");
                }
            }
            return formEncodingBuilder.build();
        } else {
            throw new IllegalArgumentException("Expected map with body names and values");
        }
    }

    private static String toMethodName(HttpMethod method) {
        switch (method) {
            case POST:
                return "POST";
            case PUT:
                return "PUT";
            case GET:
                return "GET";
            case DELETE:
                return "DELETE";
            case PATCH:
                return "PATCH";
            // Every HttpMethod constant has its own case; default maps any other value to GET.
            default:
                return "GET";
        }
    }

    /**
     * Maps a transport exception by type, in order: handshake or certificate problems first, then
     * socket timeouts, and everything else to SERVER_UNAVAILABLE with the exception added to the
     * error.
     */
    public static MposError toMposError(final Exception e) {
        Log.w("OkHttpWrapper", "Request failed: " + e + " " + Arrays.toString(e.getStackTrace()));
        if (e instanceof SSLHandshakeException || e instanceof CertificateException) {
            return new DefaultMposError(ErrorType.SERVER_PINNING_WITH_REMOTE_FAILED,
                    "SSL endpoint could not be verified. Please make sure you are able to connect directly to our backend. error=" + e);
        } else if (e instanceof SocketTimeoutException) {
            return new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Server timeout, error=" + e);
        } else {
            DefaultMposError error = new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Server unavailable, error=" + e);
            error.add(e);
            return error;
        }
    }

    /**
     * Checks the status in a fixed order and closes the body in each early branch; only the last
     * branch reads the body, which also consumes it. For example, a 500 reply with a JSON error
     * body is parsed into BackendErrorDTO and converted, while a 500 with an HTML body fails
     * parsing and yields SERVER_INVALID_RESPONSE carrying that text.
     */
    public static MposError toMposError(Response response) {
        Log.w("OkHttpWrapper", "Request failed: " + response + " ");

        String error = response.code() + ": " + response.message();

        // Both 504 (gateway timeout) and 408 (request timeout) count as SERVER_TIMEOUT.
        if (response.code() == 504 || response.code() == 408) {
            closeQuietly(response);
            return new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Service timeout, error=" + error);
        } else if (response.message() != null && response.message().contains("authentication challenges")) {
            // This match is on the status message text and is checked before the 401 and 503
            // tests, so it takes precedence over them.
            closeQuietly(response);
            return new DefaultMposError(ErrorType.SERVER_AUTHENTICATION_FAILED,
                    "Authentication failed. Have you provided the correct merchant id and merchant secret?, error=" + error);
        } else if (response.code() == 401) {
            closeQuietly(response);
            return new DefaultMposError(ErrorType.SERVER_AUTHENTICATION_FAILED,
                    "Authentication failed. Have you provided the correct merchant id and merchant secret?, error=" + error);
        } else if (response.code() == 503) {
            // Only 503 maps to SERVER_UNAVAILABLE here; other 5xx codes fall through to body
            // parsing.
            closeQuietly(response);
            return new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Service unavailable, error= " + error);
        } else {
            String jsonResponse = null;
            try {
                //get the json error string from response body
                jsonResponse = response.body().string();
                // A fresh BackendObjectMapper is created here because the method is static and
                // cannot use an instance's mapper.
                ObjectMapper mapper = new BackendObjectMapper();
                BackendErrorDTO errorDTO = mapper.readValue(jsonResponse, BackendErrorDTO.class);
                DTOConversionHelper conversionHelper = new DTOConversionHelper();
                return conversionHelper.createMposError(errorDTO);
            } catch (Exception e1) {
                // Any exception lands here, including a failed body read; if the read itself
                // failed, jsonResponse is still null and the message then shows null.
                Log.w("OkHttpWrapper", "result of error mapping: " + e1.getLocalizedMessage());
                return new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Invalid response from server=" + jsonResponse);
            }
        }
    }

    /**
     * Used on the branches that do not read the body, so the response body is released; a close
     * error is only logged.
     */
    private static void closeQuietly(Response response) {
        try {
            response.body().close();
        } catch (IOException e) {
            Log.w("OkHttpWrapper", "Could not close response body: " + e.getLocalizedMessage());
        }
    }

    /**
     * Called synchronously from sendRequest or buildRequest, so this callback runs on the caller's
     * thread, unlike the replies driven by the handlers.
     */
    private static <T> void notifyPinningFailure(ResponseCallback<T> callback) {
        callback.onFailure(null, new DefaultMposError(ErrorType.SERVER_PINNING_WITH_REMOTE_FAILED,
                "SSL endpoint could not be verified. Please make sure you are able to connect directly to our backend."));
    }

    /**
     * A ContinuationErrorHandler gets called after any async task inside the callInBackground job.
     * Only cancellation and errors are handled here.
     */
    final class ContinuationErrorHandler<T> implements Continuation<Object, Object> {

        private ResponseCallback<T> callback;

        public ContinuationErrorHandler(ResponseCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public final Object then(Task<Object> task) {
            // A faulted task means the callable threw, for example an IOException while reading
            // the body, a Jackson parse error, or an exception thrown from the callback itself;
            // that error is added to the SERVER_ERROR.
            if (task.isCancelled() || task.isFaulted()) {
                DefaultMposError error = new DefaultMposError(ErrorType.SERVER_ERROR,
                        "HTTP request failed with error:" + task.getError());
                error.add(task.getError());
                callback.onFailure(null, error);
            }
            // A task that completed normally has already reported its outcome, so nothing more is
            // done.
            return null;
        }
    }

    /**
     * A Logging interceptor which logs all OKHTTP Requests
     */
    final class LoggingInterceptor implements Interceptor {

        @Override
        public final Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            long t1 = System.nanoTime();
            Log.i("OkHttpWrapper", String.format("Sending request %s on %s", request.url(), chain.connection()));
            // The logged copy removes the Authorization header, so merchant credentials set by
            // MerchantAuthRequest do not appear in the debug log; the request itself is unchanged.
            Log.d("OkHttpWrapper", String.format("Headers:%s", request.headers().newBuilder().removeAll("Authorization").build()));

            Response response = chain.proceed(request);

            long t2 = System.nanoTime();
            // The nanoTime difference divided by 1e6 gives milliseconds: for example, 2,500,000 ns
            // logs as 2.5ms.
            Log.i("OkHttpWrapper", String.format("Received response for %s in %.1fms",
                    response.request().url(), (t2 - t1) / 1e6d));
            Log.d("OkHttpWrapper", String.format("Response headers: %s", response.headers()));
            return response;
        }
    }
}
