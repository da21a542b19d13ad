/*
 * Carries requests out over OkHttp and reports each result through a ResponseCallback from a Bolts
 * background task. The first instance builds one static client with a 1 MiB cache, the pinned SSL
 * socket factory, a logging interceptor and timeouts. If the factory fails, a static flag makes
 * both build methods report a pinning error and return null, and the enqueue methods then skip
 * that request. send form-encodes a string map, and sendJson writes an object as JSON and reads
 * the reply into responseType. Failed responses become MposErrors by status, message or a parsed
 * backend error body, and ErrorForwarder reports exceptions thrown inside the callback tasks.
 */
package io.mpos.network.request;

import bolts.Continuation;
import bolts.Task;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import io.mpos.operations.ProviderUrls;
import io.mpos.shared.processors.sydatra.services.response.BackendObjectMapper;
import io.mpos.cache.SslSocketFactoryProvider;
import io.mpos.errors.ErrorType;
import io.mpos.errors.MposError;
import io.mpos.shared.errors.DefaultMposError;
import io.mpos.shared.helper.Log;
import io.mpos.shared.processors.sydatra.services.response.DTOConversionHelper;
import io.mpos.shared.processors.sydatra.services.response.dto.BackendErrorDTO;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * A wrapper around okhttp that executes the requests
 */
public class OkHttpRequestExecutor implements HttpExecutor {
    /**
     * Built once by the first constructor and shared by all executors, so the cache, SSL factory,
     * interceptor and timeouts are set only at that point.
     */
    private static OkHttpClient client = null;
    /**
     * Set by the instance that builds the shared client and shared with executors created later.
     */
    private static boolean sslFailed;
    /**
     * Reads successful JSON bodies in enqueueJson; writing request bodies and parsing error bodies
     * use fresh BackendObjectMapper instances instead.
     */
    private ObjectMapper mapper = new BackendObjectMapper();
    private ProviderUrls endpointProvider;

    public OkHttpRequestExecutor(ProviderUrls endpointProvider) {
        this.endpointProvider = endpointProvider;
        if (client == null) {
            client = new OkHttpClient();

            // caching
            File cacheDir = new File("/cacheDir");
            // 1024 * 1024 bytes, or 1 MiB, is the largest size the response cache may use.
            Cache cache = new Cache(cacheDir, 1024 * 1024);
            client.setCache(cache);

            // SSL pinning
            try {
                SslSocketFactoryProvider ssl = new SslSocketFactoryProvider();
                // If the factory cannot be built, sslFailed makes every request from any executor
                // fail with a pinning error instead of being sent.
                client.setSslSocketFactory(ssl.createSslSocketFactory());
            } catch (KeyStoreException | CertificateException | IOException | KeyManagementException | NoSuchAlgorithmException e) {
                // The client is still built and keeps its default socket factory, but this flag
                // stops every request before it reaches the client.
                sslFailed = true;
                e.printStackTrace();
            }

            // This is a network interceptor, so it logs each exchange with the server; responses
            // served from the cache skip it.
            client.networkInterceptors().add(new LoggingInterceptor());

            // timeouts
            client.setConnectTimeout(10, TimeUnit.SECONDS);
            // Connecting may take up to 10 seconds and each read or write up to 30 seconds; past
            // that the call fails with an IOException and goes to onFailure.
            client.setReadTimeout(30, TimeUnit.SECONDS);
            client.setWriteTimeout(30, TimeUnit.SECONDS);
        }
    }

    @Override
    public void send(HttpMethod method, String url, final ResponseCallback<String> callback, Map<String, String> headers, Map<String, String> payload) {
        Log.i("OkHttpWrapper", "Starting request=" + method + " url=" + url);
        Log.d("OkHttpWrapper", "payload= " + payload);

        // Returns null after a pinning failure has already been reported, and throws for a non-GET
        // call with a null or invalid payload before anything is queued.
        Request request = buildRequest(method, url, callback, headers, payload);
        Log.d("OkHttpWrapper", "Request:" + request);
        enqueueRaw(request, callback);
    }


    /**
     * A GET never carries a body. Any other method needs a non-null payload, or buildFormBody
     * throws IllegalArgumentException straight to the caller of send.
     */
    private Request buildRequest(HttpMethod method, String url, ResponseCallback<String> callback, Map<String, String> headers, Map<String, String> payload) {
        // The pinning error reaches the callback synchronously on the caller's thread, whereas
        // network results arrive later from background tasks.
        if(sslFailed) {
            failPinning(callback);
            return null;
        }

        if (method == HttpMethod.GET) {
            // A GET sends only the URL and headers; the payload is ignored.
            return new Request.Builder().url(url).headers(Headers.of(headers)).build();
        }else {
            return new Request.Builder().url(url)
                    .headers(Headers.of(headers))
                    .method(methodName(method), buildFormBody(payload))
                    .build();
        }
    }


    private <T> void enqueueRaw(Request request, final ResponseCallback<String> callback) {
        // A null request means buildRequest already reported the error, so nothing is sent and no
        // second callback follows.
        if(request==null){
            return;
        }
        client.newCall(request).enqueue(new com.squareup.okhttp.Callback(){
            @Override
            public void onFailure(com.squareup.okhttp.Request request, final IOException e) {
                // Transport failures such as timeouts become SERVER_UNAVAILABLE through
                // toMposError(Exception).
                Task.callInBackground(new Callable<Object>() {

                    @Override
                    public Object call() {
                        callback.onError(null, toMposError(e));
                        return null;
                    }
                }).continueWith(new ErrorForwarder<String>(callback));
            }

            @Override
            public void onResponse(final Response response) {
                // isSuccessful covers status codes 200 to 299; any other code goes to
                // toMposError(Response).
                if (response.isSuccessful()) {
                    Task.callInBackground(new Callable<Object>() {

                        @Override
                        public Object call() throws Exception {
                            // If reading the body or the callback itself throws, the task faults
                            // and ErrorForwarder then calls onError, which can come after an
                            // onSuccess call that has already been made.
                            callback.onSuccess(null, response.body().string());
                            return null;
                        }
                    }).continueWith(new ErrorForwarder<String>(callback));
                }else{
                    Task.callInBackground(new Callable<Object>() {

                        @Override
                        public Object call() {
                            callback.onError(null, toMposError(response));
                            return null;
                        }
                    }).continueWith(new ErrorForwarder<String>(callback));
                }
            }

        });
    }

    @Override
    public <T> void sendJson(HttpMethod method, String url, Class<T> responseType, ResponseCallback<T> callback, Map<String, String> headers, Object object) {
        Log.i("OkHttpWrapper", "Starting JSON request=" + method + " url=" + url);

        final Request request = buildJsonRequest(method, url, responseType, callback, headers, object);
        Log.d("OkHttpWrapper", "Request:" + request);
        enqueueJson(request, responseType, callback);
    }

    private <T> Request buildJsonRequest(HttpMethod method, String url, Class<T> responseType, ResponseCallback<T> callback, Map<String, String> headers, Object object) {
        if(sslFailed) {
            failPinning(callback);
            return null;
        }

        ObjectMapper mapper = new BackendObjectMapper();
        Request request;

        // json payload
        String payload = null;
        try {
            // The GET helper passes a null object, which Jackson writes as the text null; the GET
            // branch below drops that body anyway.
            payload = mapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            Log.e("OkHttpWrapper", "json mapping error", e);
            // A serialization failure is reported synchronously as SERVER_UNAVAILABLE, since
            // toMposError(Exception) maps every exception that way.
            callback.onError(null, toMposError(e));
            return null;
        }
        if (payload == null) {
            callback.onError(null,new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, "Error mapping json"));
            return null;
        }

        Log.d("OkHttpWrapper", "Request Body: " + payload);
        RequestBody requestBody = null;
        // OkHttp rejects a body on GET, so this branch passes a null body and the serialized
        // payload is only logged.
        if (method==HttpMethod.GET) {
            request = new Request.Builder().url(url).headers(Headers.of(headers))
                    .method(methodName(method), requestBody)
                    .build();
        }else{
            // Other methods send the serialized JSON with the application/json UTF-8 media type,
            // so a null object is sent as the text null.
            request = new Request.Builder().url(url).headers(Headers.of(headers))
                    .method(methodName(method), RequestBody.create(jsonMediaType, payload))
                    .build();
        }
        return request;
    }


    private <T> void enqueueJson(Request request, final Class<T> responseType, final ResponseCallback<T> callback) {
        if(request==null){
            return;
        }
        client.newCall(request).enqueue(new com.squareup.okhttp.Callback(){
            @Override
            public void onFailure(com.squareup.okhttp.Request request, final IOException e) {
                // Logs the failure and its stack trace before passing the error on the same way
                // enqueueRaw does.
                Log.d("OkHttpWrapper", "Failed:" + e.getLocalizedMessage());
                e.printStackTrace();
                Task.callInBackground(new Callable<Object>() {

                    @Override
                    public Object call() {
                        callback.onError(null, toMposError(e));
                        return null;
                    }
                }).continueWith(new ErrorForwarder<T>(callback));
            }

            @Override
            public void onResponse(final Response response) {
                if (!response.isSuccessful()) {
                    Task.callInBackground(new Callable<Object>() {

                        @Override
                        public Object call() {
                            callback.onError(null, toMposError(response));
                            return null;
                        }
                    }).continueWith(new ErrorForwarder<T>(callback));
                } else {
                    Task.callInBackground(new Callable<Object>() {

                        @Override
                        public Object call() throws Exception {
                            String responseBody = response.body().string();
                            // Only the first 1000 characters are logged, followed by ...; for a
                            // 2500-character body, characters 0 to 999 are logged.
                            if(responseBody.length()>1000) {
                                Log.d("OkHttpWrapper", "Response body: " + responseBody.substring(0,1000)+"...");
                            } else {
                                Log.d("OkHttpWrapper", "Response body: " + responseBody);
                            }
                            // A body that does not match responseType makes readValue throw, and
                            // the faulted task reaches the callback through ErrorForwarder as
                            // onError.
                            callback.onSuccess(null, mapper.readValue(responseBody, responseType));
                            return null;
                        }
                    }).continueWith(new ErrorForwarder<T>(callback));
                }
            }
        });
    }

    /**
     * Validates params and form-encodes them in map iteration order. A null map, a null key or
     * value, a name that is empty after trimming, or a NUL character in a name or value throws
     * IllegalArgumentException. Names and values are trimmed, so " amount " mapped to " 10 " is
     * sent as amount=10, and an empty value is allowed.
     */
    private RequestBody buildFormBody(Map<String, String> params ) {
        if (params == null) {
            throw new IllegalArgumentException("Expected map with body names and values");
        }

        FormEncodingBuilder formEncoding = new FormEncodingBuilder();

        for (Map.Entry<String, String> param : params.entrySet()) {
            if (param.getKey() == null || param.getValue() == null) {
                throw new IllegalArgumentException("Body params cannot be null");
            }
            String name = param.getKey().trim();
            String value = param.getValue().trim();
            if (name.length() == 0 || (name.indexOf('\0') != -1) || value.indexOf('\0') != -1) {
                throw new IllegalArgumentException("Unexpected body param: " + name + ": " + value);
            }
            formEncoding.add(name, value);
        }
        return formEncoding.build();
    }

    /**
     * Maps each enum constant to the HTTP method name OkHttp expects; the default branch returns
     * GET.
     */
    private String methodName(HttpMethod method) {
        switch (method) {
            case POST:
                return "POST";
            case PUT:
                return "PUT";
            case DELETE:
                return "DELETE";
            case PATCH:
                return "PATCH";
            case GET:
                return "GET";
            default:
                return "GET";
        }
    }

    /**
     * Media type for every JSON body that buildJsonRequest builds.
     */
    public static final MediaType jsonMediaType
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * maps all errors to a corresponding mpos error, encapsulating endpoint related classes
     *
     * @param e the exception raised by the request
     * @return a mposerror
     */
    public static MposError toMposError(Exception e) {
        Log.w("OkHttpWrapper", "Request failed: " + e + " " + Arrays.toString(e.getStackTrace()));
        // Every exception, whatever its type, becomes SERVER_UNAVAILABLE, with the exception text
        // in the message and the exception itself added to the error.
        DefaultMposError result= new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Server unavailable, error=" + e);
        result.add(e);
        return result;
    }

    /**
     * maps all errors to a corresponding mpos error, encapsulating endpoint related classes
     *
     * @param response response from server with status!=200
     * @return a mposerror
     */
    public static MposError toMposError(Response response) {
        Log.w("OkHttpWrapper", "Request failed: " + response + " ");
        // The checks run in a fixed order. 504 or 408 gives SERVER_TIMEOUT. A message mentioning
        // authentication challenges, or a 401, gives SERVER_AUTHENTICATION_FAILED. 503 gives a
        // pinning error if the message names SSLHandshakeException, and SERVER_UNAVAILABLE
        // otherwise. These cases close the body unread, while any other status has its body parsed
        // below.
        if (response.code() == HttpURLConnection.HTTP_GATEWAY_TIMEOUT || response.code() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
            // The code and message are joined with no separator: 504 with the message Gateway
            // Timeout gives Service timeout, error504Gateway Timeout.
            return closeBody(response, new DefaultMposError(ErrorType.SERVER_TIMEOUT, "Service timeout, error" + (response.message() != null ? response.code() + response.message() : "")));
        } else if(response.message()!=null && response.message().contains("authentication challenges")) {
            return closeBody(response, new DefaultMposError(ErrorType.SERVER_AUTHENTICATION_FAILED, "Authentication failed. Have you provided the correct merchant id and merchant secret?, error=" + (response.message() != null ? response.message() : "")));
        }else if(response.code() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            return closeBody(response, new DefaultMposError(ErrorType.SERVER_AUTHENTICATION_FAILED, "Authentication failed. Have you provided the correct merchant id and merchant secret?, error=" + (response.message() != null ? response.message() : "")));
        } else if(response.code() == HttpURLConnection.HTTP_UNAVAILABLE) {
            // an SSL handshake failure is reported as a pinning error
            if(response.message().contains("SSLHandshakeException")) {
                return closeBody(response, new DefaultMposError(ErrorType.SERVER_PINNING_WITH_REMOTE_FAILED, "SSL endpoint could not be verified. Please make sure you are able to connect directly to our backend."));
            }
            return closeBody(response, new DefaultMposError(ErrorType.SERVER_UNAVAILABLE, "Service unavailable, error= " + (response.message() != null ? response.message() : "")));
        } else {
            try {
                if (response.code() == java.net.HttpURLConnection.HTTP_UNAUTHORIZED) {
                    return new DefaultMposError(ErrorType.SERVER_AUTHENTICATION_FAILED, "Authentication failed.");
                }
            } catch (Exception e) {
                Log.d("OkHttpWrapper", "Ignored Exception while checking HTTPStatusCode.UNAUTHORIZED : " + e);
            }
        }

        // Statuses such as 400 or 500 reach this point. The body is read and parsed, and any
        // failure to read or parse is only logged and leaves backendError null.
        BackendErrorDTO backendError = null;
        try {
            String bodyString=response.body().string();
            ObjectMapper mapper = new BackendObjectMapper();
            backendError = mapper.readValue(bodyString, BackendErrorDTO.class);
        } catch (Exception e) {
            Log.w("OkHttpWrapper", "result of error mapping: " + e.getLocalizedMessage());
        }
        if (backendError != null) {
            return new DTOConversionHelper().createMposError(backendError);
        } else {
            // Without a parsable backend error, the HTTP status message becomes the error text.
            return new DefaultMposError(ErrorType.SERVER_INVALID_RESPONSE, response.message());
        }
    }

    /**
     * Closes the response body when the error is built without reading it.
     */
    private static MposError closeBody(Response response, MposError error) {
        try {
            // Any exception while closing, including one from a missing body, is logged and
            // ignored, so the mapped error is still returned.
            response.body().close();
        } catch (Exception e) {
            Log.d("OkHttpWrapper", "Ignored Exception while closing response body : " + e);
        }
        return error;
    }

    /**
     * helper sending an pinning error in case the ssl config did not work
     */
    private <T> void failPinning(ResponseCallback<T> callback) {
        // Runs on the caller's thread and uses the same message as the 503 SSL handshake case in
        // toMposError.
        callback.onError(null, new DefaultMposError(ErrorType.SERVER_PINNING_WITH_REMOTE_FAILED, "SSL endpoint could not be verified. Please make sure you are able to connect directly to our backend."));
    }


    private class LoggingInterceptor implements com.squareup.okhttp.Interceptor {
        @Override
        public Response intercept(Chain chain) throws IOException {
            com.squareup.okhttp.Request request = chain.request();

            // Logs the URL, connection and headers of each request, then the response time and
            // headers, around chain.proceed.
            long t1 = System.nanoTime();
            Log.i("OkHttpWrapper", String.format("Sending request %s on %s",
                    request.url(), chain.connection()));

            Log.d("OkHttpWrapper", String.format("Headers:%s", request.headers()));

            Response response = chain.proceed(request);

            long t2 = System.nanoTime();
            // The time is nanoseconds divided by 1e6 and shown with one decimal: a difference of
            // 12,345,678 ns logs 12.3ms.
            Log.i("OkHttpWrapper", String.format("Received response for %s in %.1fms",
                    response.request().url(), (t2 - t1) / 1e6d));

            Log.d("OkHttpWrapper", String.format("Response headers: %s", response.headers()));
            return response;
        }
    }

    /**
     * Continuation chained after each callback task; it runs whether that task succeeded or not.
     */
    private class ErrorForwarder<T> implements Continuation<Object, Object> {
        private ResponseCallback<T> callback;

        public ErrorForwarder(ResponseCallback<T> callback) {
            this.callback = callback;
        }

        @Override
        public Object then(Task<Object> task) {
            // A task faults when its callable throws, for example while reading or mapping the
            // body or inside the callback, and the exception is wrapped into a DefaultMposError
            // and sent to onError.
            if (task.isCancelled() || task.isFaulted()) {
                callback.onError(null, new DefaultMposError(task.getError()));
            }
            return null;
        }
    }
}
