/*
 * Completes an OkHttp call whose reply is delivered as plain text. Transport failures and
 * unsuccessful statuses become MposErrors through OkHttpWrapper, and a successful body is read in
 * full as a string. Each outcome is delivered on a Bolts background task with a null origin.
 * ContinuationErrorHandler turns an exception from that task, such as a failed body read, into a
 * SERVER_ERROR failure.
 */
package io.mpos.backend.request;

import bolts.Task;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.Callable;

final class StringResponseHandler implements Callback {

    final ResponseCallback callback;
    private OkHttpWrapper wrapper;

    StringResponseHandler(OkHttpWrapper wrapper, ResponseCallback callback) {
        this.wrapper = wrapper;
        this.callback = callback;
    }

    @Override
    public final void onFailure(Request request, final IOException e) {
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                callback.onFailure(null, wrapper.toMposError(e));
                return null;
            }
        }).continueWith(wrapper.new ContinuationErrorHandler(callback));
    }

    @Override
    public final void onResponse(final Response response) {
        if (!response.isSuccessful()) {
            Task.callInBackground(new Callable<Object>() {
                @Override
                public Object call() {
                    callback.onFailure(null, wrapper.toMposError(response));
                    return null;
                }
            }).continueWith(wrapper.new ContinuationErrorHandler(callback));
            return;
        }

        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() throws IOException {
                // The body is read here, off OkHttp's callback thread, and reading it consumes it,
                // so it cannot be read again.
                callback.onSuccess(null, response.body().string());
                return null;
            }
        }).continueWith(wrapper.new ContinuationErrorHandler(callback));
    }
}
