/*
 * Logs and times each HTTP exchange as an OkHttp interceptor. It opens a profiler measurement
 * before passing the request on, then closes it as a success or an error depending on the outcome,
 * and it logs the URL, the headers and the round-trip time. The measurement begun here must always
 * be ended, which is why the IOException path ends it with an error before rethrowing.
 */
package io.mpos.network.http;

import com.squareup.okhttp.Headers;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;

import java.io.IOException;
import java.util.Locale;

public class LoggingInterceptor implements Interceptor {

    private Profiler profiler = Profiler.getInstance();

    private String tag;

    public LoggingInterceptor(String tag) {
        this.tag = tag;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        String ip = "UNKNOWN";

        // The socket can be null, and then the address stays UNKNOWN in the profiler labels.
        if (chain.connection().getSocket() != null) {
            ip = chain.connection().getSocket().getInetAddress().getHostAddress();
        }

        profiler.beginMeasurement(Profiler.Category.HTTP, String.format("%s '%s' ip=%s", request.method(), request.url(), ip));
        Log.i(tag, String.format("Sending request %s to %s", request.url(), chain.connection()));
        // keep credentials out of the log
        Headers loggedHeaders = request.headers();
        // Only the logged copy is rewritten: Headers is immutable and rebuilt through newBuilder,
        // so the request that is passed on still carries the real Authorization value.
        if (loggedHeaders.get("Authorization") != null) {
            loggedHeaders = loggedHeaders.newBuilder().set("Authorization", "<hidden>").build();
        }
        Log.d(tag, String.format("Headers: %s", loggedHeaders));

        final Response response;

        long t1 = System.nanoTime();
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            profiler.endMeasurementWithError(Profiler.Category.HTTP, String.format("%s '%s' ip=%s error=%s", request.method(), request.url(), ip, e.getMessage()));
            throw e;
        }
        long t2 = System.nanoTime();

        Request cachedRequest = response.request();
        if (response.isSuccessful()) {
            profiler.endMeasurement(Profiler.Category.HTTP, String.format(Locale.ENGLISH, "%s '%s' (%d) ip=%s", cachedRequest.method(), cachedRequest.url(), response.code(), ip));
        } else {
            profiler.endMeasurementWithError(Profiler.Category.HTTP, String.format(Locale.ENGLISH, "%s '%s' (%d) ip=%s error=%s", cachedRequest.method(), cachedRequest.url(), response.code(), ip, response.message()));
        }
        // Nanoseconds divided by 1e6 give milliseconds, e.g. 12,345,678 ns is logged as 12.3ms.
        double duration = (t2 - t1) / 1e6d;
        Log.i(tag, String.format(Locale.ENGLISH, "Received response for %s in %.1fms", cachedRequest.url(), duration));
        Log.d(tag, String.format(Locale.ENGLISH, "Response headers: %s", response.headers()));
        return response;
    }
}
