package io.mpos.workflow.card;

/**
 * In case of a {@link io.mpos.transactions.TransactionStatus#PENDING }
 * the transaction state should be looked up, as soon as a
 * {@link io.mpos.transactions.TransactionState#AWAITING_COMPLETION} is found.
 */
public interface TransactionLookup {

    /**
     * The outcome arrives through resultCallback as a transaction or an error.
     */
    void lookupTransaction(String transactionIdentifier, TransactionResultCallback resultCallback);

    /**
     * Called after a successful void.
     */
    void reportAborted(String transactionIdentifier);
}
