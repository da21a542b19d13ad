package io.mpos.transactions.callbacks;

import io.mpos.errors.MposError;

/**
 * Used for operations where nothing needs to be returned
 * when the operation was carried out successfully.
 */
public interface OperationCallback {

    /**
     * Called in case the operation succeeded.
     */
    void success();

    /**
     * Called in case the operation failed.
     * @param mposError An error object.
     */
    void failure(MposError mposError);
}
