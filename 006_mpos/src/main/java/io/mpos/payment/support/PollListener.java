package io.mpos.payment.support;

import io.mpos.errors.MposError;
import io.mpos.transactions.Transaction;

/**
 * At most one of these is called per poll; a stopped poll may get neither.
 */
public interface PollListener {

    /* Called when the transaction reached a final status. */
    void onResult(Transaction transaction);

    /* Called when the query failed for the maximum number of attempts. */
    void onError(MposError error);

}
