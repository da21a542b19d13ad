package io.mpos.internal.callback;

import io.mpos.errors.MposError;

/**
 * Reports how an operation ended: success with its result, or failure with its error.
 */
public interface ResultCallback<T> {
    void onSuccess(T result);

    void onFailure(MposError error);
}
