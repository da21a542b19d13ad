/*
 * Receives a request's result or an MposError; the origin may be null.
 */
package io.mpos.backend.request;

import io.mpos.errors.MposError;

public interface ResponseCallback<T> {
    void onSuccess(ApiRequest origin, T result);

    void onFailure(ApiRequest origin, MposError error);
}
