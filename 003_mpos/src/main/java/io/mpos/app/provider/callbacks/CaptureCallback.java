/*
 * Reports a captured transaction or an error; unlike completion, failure carries no transaction.
 */
package io.mpos.app.provider.callbacks;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

public interface CaptureCallback {

    void success(Transaction transaction);

    void failure(MposError error);
}
