package io.mpos.transaction;

import io.mpos.transactions.AbortReason;

/**
 * Interface to abort a transaction.
 */
public interface Abortable {
    /**
     * Aborts for the given reason; accessory disconnects have their own method below.
     */
    void abort(AbortReason abortReason);

    /**
     * @return true if the transaction can be aborted, false otherwise
     */
    boolean canBeAborted();

    /**
     * Aborts the transaction because the payment accessory was disconnected.
     */
    void abortAsResultOfAccessoryDisconnect();
}
