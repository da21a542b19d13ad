/*
 * Wraps each HTTP exchange that passes through it with logging and a profiler measurement. It
 * takes the peer IP from the connection socket, opens an HTTP measurement, and logs the request
 * URL and its headers without the Authorization header. It then times chain.proceed with
 * System.nanoTime, closes the measurement as a success or an error, and logs the elapsed time and
 * the response headers. The response itself is returned unchanged.
 */
package io.mpos.network.http;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.mpos.shared.helper.Log;
import io.mpos.shared.helper.Profiler;

import java.io.IOException;
import java.util.Locale;

public class LoggingInterceptor implements Interceptor {
    private String tag;
    private Profiler profiler = Profiler.getInstance();

    public LoggingInterceptor(String tag) {
        this.tag = tag;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // Stays UNKNOWN when the connection has no socket, so the measurement label still carries
        // an ip field.
        String ip = "UNKNOWN";
        if (chain.connection().getSocket() != null) {
            ip = chain.connection().getSocket().getInetAddress().getHostAddress();
        }

        profiler.beginMeasurement(Profiler.Category.HTTP, String.format("%s '%s' ip=%s",
                request.method(), request.url(), ip));
        Log.i(tag, String.format("Sending request %s to %s", request.url(), chain.connection()));
        // the Authorization header carries the merchant secret key and is left out of the log
        Log.d(tag, String.format("Headers: %s", request.headers().newBuilder().removeAll("Authorization").build()));
        long t1 = System.nanoTime();
        // If proceed throws, the exception leaves here before any end measurement or response log
        // is written.
        Response response = chain.proceed(request);
        long t2 = System.nanoTime();

        // Re-read from the response so that the closing log lines name the request this response
        // answers.
        request = response.request();

        if (response.isSuccessful()) {
            profiler.endMeasurement(Profiler.Category.HTTP, String.format(Locale.ENGLISH, "%s '%s' (%d) ip=%s",
                    request.method(), request.url(), response.code(), ip));
        } else {
            profiler.endMeasurementWithError(Profiler.Category.HTTP,
                    String.format(Locale.ENGLISH, "%s '%s' (%d) ip=%s error=%s",
                            request.method(), request.url(), response.code(), ip, response.message()));
        }

        // Converts nanoseconds to milliseconds with one decimal: a span of 1,234,567 ns prints as
        // 1.2ms, and Locale.ENGLISH keeps the dot as the separator.
        Log.i(tag, String.format(Locale.ENGLISH, "Received response for %s in %.1fms",
                request.url(), (t2 - t1) / 1e6d));
        Log.d(tag, String.format(Locale.ENGLISH, "Response headers: %s", response.headers()));

        return response;
    }
}
