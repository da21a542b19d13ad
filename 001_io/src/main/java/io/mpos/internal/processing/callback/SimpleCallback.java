/*
 * Signals completion with no result value, or failure with an MposError.
 */
package io.mpos.internal.processing.callback;

import io.mpos.errors.MposError;

public interface SimpleCallback {
    void success();

    void failure(MposError error);
}
