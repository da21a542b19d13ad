package io.mpos.transactions.callbacks;

/**
 * Hears the end of the DCC selection step: the payment goes on, or the shopper aborted it.
 */
public interface DccSelectionListener {

    void success();

    void aborted();
}
