/*
 * Base class of transaction outcome hooks whose bodies are all empty, so a subclass overrides only
 * the outcomes it handles and the rest do nothing.
 */
package io.mpos.workflow.callbacks;

import io.mpos.errors.MposError;
import io.mpos.shared.transactions.DefaultTransaction;

public class TransactionCallbacks {
    public void success() {

    }

    public void pending() {

    }

    public void approved() {

    }

    /**
     * Receives both the earlier transaction and the one replacing it.
     */
    public void replaced(DefaultTransaction originalTransaction, DefaultTransaction newTransaction) {

    }

    public void decline() {

    }

    public void unableToGoOnline(MposError e) {

    }

    public void cancel() {

    }

    public void bypass() {

    }

    public void failure(MposError error) {

    }
}
