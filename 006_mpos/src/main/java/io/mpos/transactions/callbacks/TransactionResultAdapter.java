package io.mpos.transactions.callbacks;

import io.mpos.errors.MposError;
import io.mpos.shared.transactions.DefaultTransaction;

/**
 * Empty default implementations for the possible transaction results; subclasses override what they need.
 */
public class TransactionResultAdapter {
    /**
     * Called in case of a positive response.
     */
    public void success() {
    }

    /**
     * Called when the transaction is pending.
     */
    public void pending() {

    }

    /**
     * Called when the transaction was approved.
     */
    public void approved() {

    }

    /**
     * Called when a previously sent transaction was replaced by a new one.
     */
    public void replaced(DefaultTransaction oldTransaction, DefaultTransaction newTransaction) {

    }

    /**
     * Called when the transaction was declined.
     */
    public void decline() {

    }

    /**
     * Called when the transaction could not go online.
     * @param mposError An error object.
     */
    public void unableToGoOnline(MposError mposError) {
    }

    /**
     * Called when the transaction was cancelled.
     */
    public void cancel() {

    }

    /**
     * Called when the transaction was bypassed.
     */
    public void bypass() {

    }

    /**
     * Called when the transaction failed.
     * @param mposError An error object.
     */
    public void failure(MposError mposError) {

    }
}
