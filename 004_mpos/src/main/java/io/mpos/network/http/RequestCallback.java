package io.mpos.network.http;

import io.mpos.errors.MposError;

/**
 * Result of one backend request, with the request as its source.
 */
public interface RequestCallback<T> {

    void onSuccess(ApiRequest request, T result);

    void onError(ApiRequest request, MposError error);
}
