/*
 * Receives the outcome of one request: onSuccess with the typed result, or onError with an
 * MposError.
 */
package io.mpos.network.request;

import io.mpos.errors.MposError;

public interface ResponseCallback<T> {
    void onSuccess(AbstractRequest request, T object);

    void onError(AbstractRequest request, MposError error);
}
