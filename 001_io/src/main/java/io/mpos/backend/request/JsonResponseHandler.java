/*
 * Completes an OkHttp call whose reply should be JSON. Transport failures and unsuccessful HTTP
 * statuses are turned into MposErrors by OkHttpWrapper, and successful bodies are parsed into the
 * requested type with the wrapper's mapper. Each outcome is delivered on a Bolts background task
 * rather than OkHttp's callback thread. The wrapper's ContinuationErrorHandler reports any
 * exception thrown inside that task, such as a parse failure, as a SERVER_ERROR.
 */
package io.mpos.backend.request;

import bolts.Task;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import io.mpos.shared.helper.Log;

import java.io.IOException;
import java.util.concurrent.Callable;

final class JsonResponseHandler implements Callback {

    final ResponseCallback callback;
    final Class responseType;
    final OkHttpWrapper wrapper;

    JsonResponseHandler(OkHttpWrapper wrapper, ResponseCallback callback, Class responseType) {
        this.wrapper = wrapper;
        this.callback = callback;
        this.responseType = responseType;
    }

    @Override
    public final void onFailure(Request request, final IOException exception) {
        Log.d("OkHttpWrapper", "Failed:" + exception.getLocalizedMessage());
        exception.printStackTrace();

        // The origin is passed as null; when the callback is ApiRequest's ProfiledCallback, it
        // replaces the null with the request.
        Task.callInBackground(new Callable<Object>() {
            @Override
            public Object call() {
                callback.onFailure(null, wrapper.toMposError(exception));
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
                final String responseBody = response.body().string();
                // Bodies over 1000 characters are logged truncated: for example, a 2500-character
                // body logs its first 1000 characters followed by "...".
                if (responseBody.length() > 1000) {
                    Log.d("OkHttpWrapper", "Response body: " + responseBody.substring(0, 1000) + "...");
                } else {
                    Log.d("OkHttpWrapper", "Response body: " + responseBody);
                }
                callback.onSuccess(null, wrapper.mapper.readValue(responseBody, responseType));
                return null;
            }
        }).continueWith(wrapper.new ContinuationErrorHandler(callback));
    }
}
