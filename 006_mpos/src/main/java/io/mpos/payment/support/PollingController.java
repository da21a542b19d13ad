package io.mpos.payment.support;

/**
 * Polls are keyed by transaction id. stopPolling is best effort, so a listener callback may still
 * arrive after it returns.
 */
public interface PollingController {

    /**
     * Starts a polling operation to check the status of a transaction checking the payment processor. Result and
     * errors of the polling operation are returned in the {@link PollListener} passed as argument.
     *
     * @param transactionId the transaction identifier.
     * @param listener the PollListener which may be notified with the result or an error.
     */
    void startPolling(String transactionId, PollListener listener);

    /**
     * Stops a polling operation for a transactionId. But does not guarantee that the request is actually cancelled.
     *
     * @param transactionId the transaction identifier of the polling transaction.
     */
    void stopPolling(String transactionId);

}
