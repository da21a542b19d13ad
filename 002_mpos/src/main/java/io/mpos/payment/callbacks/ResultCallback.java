package io.mpos.payment.callbacks;

import io.mpos.errors.MposError;

/**
 * Reports how an operation ended: a plain success, or a failure that carries its error.
 */
public interface ResultCallback {
    void success();

    void failure(MposError error);
}
