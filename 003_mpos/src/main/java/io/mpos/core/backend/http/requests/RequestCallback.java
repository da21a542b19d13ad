package io.mpos.core.backend.http.requests;

import io.mpos.backend.request.ResponseCallback;

/**
 * Receives the mapped response of a merchant or session service request, or its error.
 */
public interface RequestCallback extends ResponseCallback<Object> {
}
